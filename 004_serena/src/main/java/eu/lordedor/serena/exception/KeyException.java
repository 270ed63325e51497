/*
 * Connection error built from a message and a causing exception, both passed to
 * ConnectionException.
 */
package eu.lordedor.serena.exception;

public class KeyException extends ConnectionException {

	private static final long serialVersionUID = -2194491098830210307L;

	public KeyException(String msg, Exception ex) {
		super(msg, ex);

	}

}
