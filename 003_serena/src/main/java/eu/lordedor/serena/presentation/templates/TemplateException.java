package eu.lordedor.serena.presentation.templates;

import eu.lordedor.serena.exception.SerenaException;

/**
 * Errore nel caricamento o nell'analisi di un template.
 */
public class TemplateException extends SerenaException {

	private static final long serialVersionUID = 1L;

	public TemplateException(String msg) {
		super(msg);
	}

	public TemplateException(String msg, Exception ex) {
		super(msg, ex);
	}
}
