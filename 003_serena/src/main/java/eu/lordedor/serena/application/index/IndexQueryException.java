package eu.lordedor.serena.application.index;

import eu.lordedor.serena.exception.SerenaException;

import java.util.Vector;

/**
 * Eccezione lanciata in caso di errore di parsing di una query 
 * 
 * 
 */
public class IndexQueryException extends SerenaException {
	
	/**
	 * Error code and parameters go unchanged to SerenaException. ModuleIndex throws this when the
	 * q parameter is absent or given more than once.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param message
	 */
	public IndexQueryException(String message) {
		super(message);
	}
	
	/**
	 * 
	 * @param message 
	 * @param error_code
	 */
	public IndexQueryException(String message, String error_code) {
		super(message, error_code);
	}
	
	/**
	 * 
	 * @param message 
	 * @param error_code
	 * @param params
	 */
	public IndexQueryException(String message, String error_code, Vector<String> params) {
		super(message, error_code, params);
	}

}
