/*
 * Checked SerenaException subtype that SingleUseTokenService.checkToken throws when the token is
 * missing or invalid.
 */
package eu.lordedor.serena.application.tokens;

import eu.lordedor.serena.exception.SerenaException;

public class FailedTokenChekException extends SerenaException {

	private static final long serialVersionUID = -8106679105021560399L;

	public FailedTokenChekException(String msg) {
		super(msg);
	}

	public FailedTokenChekException(String msg, Exception ex) {
		super(msg, ex);
	}
}
