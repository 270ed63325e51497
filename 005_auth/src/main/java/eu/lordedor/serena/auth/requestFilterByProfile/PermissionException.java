/*
 * Base permission failure, carrying the error code "no_permission" unless another code is given.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

import eu.lordedor.serena.dataManager.DataManagerException;

public class PermissionException extends DataManagerException {
	private static final long serialVersionUID = 1L;
	private static final String ERROR_CODE = "no_permission";
	private static final String DEFAULT_MESSAGE = "Permessi non sufficienti per eseguire l'operazione";

	public PermissionException() {
		// A default message is supplied, so getMessage is never empty here.
		this(DEFAULT_MESSAGE);
	}
	
	public PermissionException(String message) {
		this(message, ERROR_CODE);
	}

	public PermissionException(String message, String errorCode) {
		super(message, errorCode);
	}
}
