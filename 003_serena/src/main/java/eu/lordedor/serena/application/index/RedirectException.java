package eu.lordedor.serena.application.index;

import eu.lordedor.serena.exception.SerenaException;

/**
 * Eccezione tale da lanciare un redirect 301  
 * 
 * 
 */
public class RedirectException extends SerenaException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * @param message indirizzo di destinazione del redirect
	 */
	public RedirectException(String message) {
		// The message is the target address; Index sends it as a 301 Location header.
		super(message);
	}

}
