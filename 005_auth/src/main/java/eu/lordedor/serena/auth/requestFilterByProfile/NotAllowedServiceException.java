/*
 * Thrown by RequestFilterByProfile when a service request cannot be allowed.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

public class NotAllowedServiceException extends PermissionException {
	private static final long serialVersionUID = 1L;

	public NotAllowedServiceException() {
		super();
	}
	
	public NotAllowedServiceException(String message) {
		super(message);
	}
}
