/*
 * Error raised for XMessage handling. Constructors without an explicit error code, including the
 * one taking an exception, get SerenaException's generic code.
 */
package eu.lordedor.serena.exception;

/**
 * Eccezione relativa agli <code>XMessage</code>.
 *
 */
public class XMessageException extends SerenaException {

	private static final long serialVersionUID = -1753062702936780480L;

	public XMessageException(String msg) {
		super(msg);
	}

	public XMessageException(String msg, Exception ex) {
		super(msg);
	}

	public XMessageException(String msg, String errorCode) {
		super(msg, errorCode);
	}

}
