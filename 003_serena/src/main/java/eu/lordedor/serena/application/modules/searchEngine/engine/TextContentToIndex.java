package eu.lordedor.serena.application.modules.searchEngine.engine;

import java.io.File;
import java.io.IOException;

/**
 * Indexes the body and subject as given, without parsing any markup.
 */
public class TextContentToIndex extends ContentToIndex {

	/*#######################################
	 * METODI COSTRUTTORI
	 */
	
	/**
	 * @param id ID del nodo del documento in Serena
	 * @param url URL del documento
	 * @param type Tipo del documento
	 * @param file File di testo.
	 * 
	 * @throws IOException Se il file specificato non viene trovato.
	 */
	public TextContentToIndex(String id, String url, String type, String subject, File file) throws IOException {
		this(id, url, type, subject, readTextFile(file));
	}

	public TextContentToIndex(String id, String url, String type, String subject, String body) {
		super();
		// Both values must be set before addAllFields reads them. A null subject or body makes
		// addField throw NullPointerException.
		this.setSubject(subject);
		this.setBody(body);
		
		addAllFields(id, url, type);
	}
	
	/*#######################################
	 * SOTTOCLASSI
	 */
	
	protected String getBody() {
		return this.body;
	}

	protected String getSubject() {
		return this.subject;
	}
	
	/*#######################################
	 * CAMPI
	 */
	private String body;
	private String subject;
	
	/*#######################################
	 * GETTERS & SETTERS
	 */
	
	private void setBody(String body) {
		this.body = body;
	}
	private void setSubject(String subject) {
		this.subject = subject;
	}
}
