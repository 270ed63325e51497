package eu.lordedor.serena.presentation.optionsparser;

import eu.lordedor.serena.exception.SerenaException;

/**
 * Errore nell'analisi delle opzioni di una pagina.
 */
public class OptionTemplateException extends SerenaException {

	private static final long serialVersionUID = 1L;

	public OptionTemplateException(String msg) {
		super(msg);
	}
}
