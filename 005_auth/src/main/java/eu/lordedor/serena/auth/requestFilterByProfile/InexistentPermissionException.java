package eu.lordedor.serena.auth.requestFilterByProfile;

/**
 * Eccezione lanciata quando per l'istanza, la slot, il profilo o l'azione
 * richiesti non e' definito alcun permesso; il permesso va considerato 'false'.
 * */
public class InexistentPermissionException extends Exception {
	private static final long serialVersionUID = 1L;

}
