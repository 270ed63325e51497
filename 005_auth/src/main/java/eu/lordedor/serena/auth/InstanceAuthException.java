/*
 * Signals a failure in handling instance-level authorizations, always carrying the same fixed
 * message.
 */
package eu.lordedor.serena.auth;

import eu.lordedor.serena.exception.SerenaException;

public class InstanceAuthException extends SerenaException {
	private static final long serialVersionUID = 8276018344019340462L;
	
	public InstanceAuthException() {
		super("Problemi durante la gestione delle autorizzazioni di istanza");		
	}
}
