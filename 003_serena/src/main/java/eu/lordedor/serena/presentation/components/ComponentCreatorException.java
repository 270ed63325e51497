package eu.lordedor.serena.presentation.components;

import eu.lordedor.serena.exception.SerenaException;

/**
 * Errore nella creazione di un componente di pagina.
 */
public class ComponentCreatorException extends SerenaException {

	private static final long serialVersionUID = 1L;

	public ComponentCreatorException(String msg) {
		super(msg);
	}

	public ComponentCreatorException(String msg, Exception ex) {
		super(msg, ex);
	}
}
