/*
 * Exception for failures while composing a page from template and data; catching
 * ComponentCreatorException also catches it.
 */
package eu.lordedor.serena.presentation.pagecomposer;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;

/**
 * Errore nella composizione di una pagina (template + dati).
 */
public class PageComposerException extends ComponentCreatorException {

	private static final long serialVersionUID = 1L;

	public PageComposerException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying exception as the cause.
	 */
	public PageComposerException(String msg, Exception ex) {
		super(msg, ex);
	}
}
