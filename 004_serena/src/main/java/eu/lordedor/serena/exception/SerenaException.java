package eu.lordedor.serena.exception;

import eu.lordedor.serena.logging.LogService;

import java.util.Vector;

/**
 * Eccezione generica relativa al progetto SERENA.
 * Questa classe è la radice delle altre eccezioni proprie della piattaforma SERENA.
 *
 * <br><br>Le sotto classi devono sempre usare uno dei costruttori previsti.
 */
public class SerenaException extends Exception {

	private static final long serialVersionUID = -3227142549386900182L;

	private static final String GENERIC_ERROR_CODE = "generic_error";

	private String errorCode;

	private Exception previousException;

	private Vector<String> errorMessageParams;

	public SerenaException(String msg) {
		this(msg, GENERIC_ERROR_CODE, null, null);
	}

	public SerenaException(String msg, String error_code, Vector<String> errorMessageParams) {
		this(msg, error_code, null, errorMessageParams);
	}

	public SerenaException(String msg, String error_code) {
		this(msg, error_code, null, null);
	}

	public SerenaException(String msg, Exception ex) {
		this(msg, GENERIC_ERROR_CODE, ex, null);
	}

	/**
	 * Every other constructor ends up here. A null or empty error code becomes "Errore", so
	 * errorCode is always set after construction.
	 */
	public SerenaException(String msg, String errorCode, Exception ex, Vector<String> errorMessageParams) {
		super(msg);

		/* exception precedente. è utilizzato solo dal toString() */
		this.previousException = ex;

		/* parametri utilizzati per il messaggio di errore */
		this.errorMessageParams = errorMessageParams;

		if (errorCode != null && errorCode.length() != 0)
			this.errorCode = errorCode;
		else
			this.errorCode = "Errore";

		// The message is logged as a warning every time an exception is built, even when it is
		// later caught and handled.
		LogService.getInstance().warn(msg);

	}

	public String getErrorCode() {
		return errorCode;
	}


	/**
	 * Output is the error code, a space, then the message. The previous exception's text follows
	 * directly, with no separator.
	 */
	@Override
	public String toString () {
		String returnString = "";
		if (errorCode != null)
			returnString = errorCode+" "+ getMessage();
		else
		{
			returnString = getMessage();
		}

		if (previousException != null)
			returnString+=previousException.toString();

		return returnString;
	}

	/**
	 * @return the errorMessageParams
	 */
	public Vector<String> getErrorMessageParams() {
		return errorMessageParams;
	}

}
