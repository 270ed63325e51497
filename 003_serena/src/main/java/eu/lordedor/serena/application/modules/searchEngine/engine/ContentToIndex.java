package eu.lordedor.serena.application.modules.searchEngine.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Questa classe rappresenta il generico contenuto
 * sottoposto alla ricerca full-text.
 * Ad ogni tipo di contenuto specifico (pagina semplice
 * web, sorgente di pagina wiki, ...) farà riferimento
 * una propria classe derivata da questa generica.
 *
 */
public abstract class ContentToIndex {

	/**
	 * Per l'identificazione univoca del 
	 * {@link ContentToIndex}.
	 * E' l'ID del nodo del documento in Serena
	 * registro.
	 */
	public static String ID_FIELD = "id";
	
	/**
	 * Si riferisce al campo "url" del nodo
	 * del documento in Serena registro.
	 */
	public static String URL_FIELD = "url";
	
	/**
	 * Si riferisce al campo "type" del nodo
	 * del documento in Serena registro.
	 */
	public static String TYPE_FIELD = "type"; 
	
	/**
	 * Si riferisce al campo "subject" del nodo
	 * del documento in Serena registro.
	 */
	public static String SUBJECT_FIELD = "subject";
	
	/**
	 * E' il contenuto del file associato
	 * al documento in Serena registro.
	 */
	public static String BODY_FIELD = "body";

	/**
	 * Starts empty in the constructor and is filled by addAllFields. A subclass that never calls
	 * it leaves the document without fields.
	 */
	private Document document;
	
	public ContentToIndex() {
		setDocument(new Document());
	}
	
	/**
	 * Aggiunge i campi comuni a tutti i {@link ContentToIndex}.
	 * @param id ID del nodo del documento in Serena
	 * @param url URL del documento
	 * @param type Tipo del documento
	 */
	protected void addAllFields(String id, String url, String type) {
		/* Il campo "ID" e' di tipo UN_TOKENIZED: tokenizzarlo significherebbe
		 * spezzarlo nelle singole parole che lo costituiscono. Cio' complicherebbe
		 * la successiva query sul campo.
		 */
		addField(ID_FIELD, id, Field.Store.YES, Field.Index.UN_TOKENIZED);
		// The URL is stored for display but not indexed, so queries on "url" never match.
		addField(URL_FIELD, url, Field.Store.YES, Field.Index.NO);
		// getSubject() and getBody() are called here during construction. Subclasses must
		// therefore assign their subject and body before calling addAllFields, or null reaches
		// addField.
		addField(SUBJECT_FIELD, this.getSubject(), Field.Store.YES, Field.Index.TOKENIZED);
		addField(BODY_FIELD, this.getBody(), Field.Store.YES, Field.Index.TOKENIZED);
		addField(TYPE_FIELD, type, Field.Store.YES, Field.Index.UN_TOKENIZED);

		/* I campi con boost maggiore saranno ritenuti piu' significativi per il 
		 * punteggio del documento rispetto agli altri campi nelle query. Il campo
		 * "type" e' il piu' importante, seguito da "subject".
		 */
		BoostImportantFields();
	}
	
	/**
	 * value.toString() throws NullPointerException for a null value, so every value passed to
	 * addAllFields must be non-null.
	 */
	protected void addField(String name, Object value, Field.Store storeType, Field.Index indexType) {
		this.getDocument().add(new Field(name, value.toString(), storeType, indexType));
	}
	
	/**
	 * @param file File di testo da leggere
	 * @return La stringa contenente le linee del file.
	 * @throws IOException 
	 */
	protected static String readTextFile(File file) throws IOException {
		// FileReader decodes the file with the platform default charset.
		BufferedReader in = new BufferedReader(new FileReader(file));
		String ret = "";
		String line;
		
		while ((line = in.readLine()) != null) {
			ret += line + "\n";
		}
		in.close();
		
		return ret;
	}
	
	/**
	 * Assegna un boost ai campi importanti in modo che siano
	 * ritenuti piu' importanti degli altri per il punteggio.
	 * Piu' e' alto il boost di un campo, piu' e' importante.
	 * Di default e' 1.f .
	 */
	private void BoostImportantFields() {
		// getField returns null for a field that is absent, so this must run after TYPE_FIELD and
		// SUBJECT_FIELD are added. Type gets 6 and subject gets 4; the other fields keep the
		// default of 1.
		this.getDocument().getField(TYPE_FIELD).setBoost(6.f);
		this.getDocument().getField(SUBJECT_FIELD).setBoost(4.f);
	}
	
	/**
	 * Sottoclassi dovranno implementare
	 * questo metodo che preleva il corpo del
	 * {@link ContentToIndex}.
	 * @return Il corpo del {@link ContentToIndex}.
	 */
	protected abstract String getBody();
	
	/**
	 * Sottoclassi dovranno implementare
	 * questo metodo che preleva il soggetto del
	 * {@link ContentToIndex}.
	 * @return Il soggetto del {@link ContentToIndex}.
	 */
	protected abstract String getSubject();
	
	/**
	 * @return L'ID del {@link ContentToIndex}.
	 */
	public String getId() {
		// Reads back the stored id. It is null when no id field was added, as for
		// EmptyContentToIndex.
		return this.getDocument().get(ID_FIELD);
	}
	
	/**
	 * @return Il documento Lucene contenente i campi
	 * indicizzati.
	 */
	public Document getDocument() {
		return document;
	}
	
	protected void setDocument(Document document) {
		this.document = document;
	}
}
