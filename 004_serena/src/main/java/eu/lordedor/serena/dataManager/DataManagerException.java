package eu.lordedor.serena.dataManager;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;

import org.dom4j.Document;

/**
 * Root for data layer errors; the constructors only pass message and error code through to
 * SerenaException.
 */
public class DataManagerException extends SerenaException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Eccezione generica, che traduce un errore in un oggetto DataManager.
	 * @param message
	 */
	public DataManagerException(String message) {
		super(message);
	}
	
	/**
	 * Eccezione generica, ma con assegnato un codice di errore conforme allo Schema Serena.
	 * @param message
	 * @param errorCode
	 */
	public DataManagerException(String message, String errorCode)  {
		super(message, errorCode);
	}
	
	/**
	 * Message and error code are both read from an error response document, so the code reported
	 * is the data layer's own.
	 */
	public DataManagerException(Document dataResponse) {
		super (XSerenaLibrary.selectErrorMessage(dataResponse), XSerenaLibrary.selectErrorCode(dataResponse));		
	}

}
