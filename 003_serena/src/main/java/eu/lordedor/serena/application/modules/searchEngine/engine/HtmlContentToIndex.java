package eu.lordedor.serena.application.modules.searchEngine.engine;

import java.io.File;
import java.io.IOException;

import net.htmlparser.jericho.Source;

/**
 * Classe la gestione delle pagine Web. Usa la libreria
 * Jericho per il parsing del codice HTML.
 *
 */
public class HtmlContentToIndex extends ContentToIndex {

	/*#######################################
	 * METODI COSTRUTTORI
	 */
	
	/**
	 * Crea il {@link HtmlContentToIndex} leggendo il testo dal file specificato.<br>
	 * @param id ID del nodo del documento in Serena
	 * @param url URL del documento
	 * @param type Tipo del documento
	 * @param file File associato al documento Html.
	 * @throws IOException Sollevata se il file non esiste.
	 */
	public HtmlContentToIndex(String id, String url, String type, String subject, File file) throws IOException {
		// readTextFile runs before the delegated constructor, so an unreadable file fails before
		// any field is built.
		this(id, url, type, subject, readTextFile(file));
	}

	/**
	 * @param id ID del nodo del documento in Serena
	 * @param url URL del documento
	 * @param type Tipo del documento
	 * @param body Corpo del documento Html
	 * @param subject Soggetto del messaggio
	 */
	public HtmlContentToIndex(String id, String url, String type, String subject, String body) {
		super();
		// The raw values must be assigned before addAllFields, which calls getSubject and getBody
		// and so runs parseHtml on them.
		setRawSubject(subject);
		setRawBody(body);
		
		addAllFields(id, url, type);
	}
	
	/*#######################################
	 * METODI PRIMARI
	 */

	/**
	 * Crea, parsa e renderizza la pagina web
	 * contenuta nel file.
	 * @param htmlText Stringa del codice HTML
	 * @return La pagina web a partire dai dati grezzi.
	 */
	private String parseHtml(String htmlText) {
		// Jericho renders the markup to plain text. What gets indexed and stored is that text, not
		// the markup.
		Source source = new Source(htmlText);
		return source.getRenderer().toString();
	}

	/*#########################################
	 * SOTTOCLASSI
	 */

	protected String getBody() {
		return parseHtml(getRawBody());
	}

	protected String getSubject() {
		// The subject is parsed as HTML too, so any markup or entities in it are rendered as well.
		return parseHtml(getRawSubject());
	}

	/*#########################################
	 * CAMPI
	 */
	private String rawBody;
	private String rawSubject;

	/*#########################################
	 * GETTERS & SETTERS
	 */

	private String getRawBody() {
		return rawBody;
	}
	private void setRawBody(String rawBody) {
		this.rawBody = rawBody;
	}
	private String getRawSubject() {
		return rawSubject;
	}
	private void setRawSubject(String rawSubject) {
		this.rawSubject = rawSubject;
	}
}
