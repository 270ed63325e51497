package eu.lordedor.serena.exception;

/**
 * Eccezione lanciata quando occorre un errore durante una
 * comunicazione di rete.
 *
 */
public class ConnectionException extends SerenaException {

	private static final long serialVersionUID = 6030965661648212975L;

	/**
	 * Only the message is passed on, so SerenaException applies its generic error code.
	 */
	public ConnectionException(String msg) {
		super(msg);
	}
	
	public ConnectionException(String msg, Exception ex) {
		super(msg);
	}
	
	public ConnectionException(String msg, String errorCode) {
		super(msg, errorCode);
	}
}
