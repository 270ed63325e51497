/*
 * Error thrown by widget code, such as a missing mandatory parameter. It carries a message and
 * optionally an error code with message parameters for SerenaException.
 */
package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.exception.SerenaException;

import java.util.Vector;

public class WidgetException extends SerenaException {

	private static final long serialVersionUID = 1L;

	public WidgetException(String msg) {
		super(msg);
	}

	public WidgetException(String msg, String error_code,
			Vector<String> errorMessageParams) {
		super(msg, error_code, errorMessageParams);
	}
	
}
