package eu.lordedor.serena.application.modules.searchEngine;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.modules.searchEngine.engine.NodeContentToIndex;
import eu.lordedor.serena.application.modules.searchEngine.engine.SearchEngine;
import eu.lordedor.serena.application.modules.searchEngine.engine.SearchEngineException;
import eu.lordedor.serena.application.modules.searchEngine.engine.SearchHits;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.dom4j.Element;

/**
 * Implementa un motore di ricerca sull'indice.
 *
 * @see 	eu.lordedor.serena.application.index.util.ApplicationConfiguration
 *
 */
public class SearchEngineHome extends DataManagerHome {
	/**
     * Il tag che che rappresenta l'url passato dal client nella richiesta.
     */
    public static final String URL_TAG = "sh_url";
    /**
     * Nome del parametro che rappresenta l'indice dell'elemento da cui partire nella
     * costruzione del risultato della ricerca.
     */
    protected static final String FROM_PARAM = "from";
    /**
     * Nome del parametro che rappresenta l'indice dell'elemento fin dove costruire il
     * risultato della ricerca.
     */
    protected static final String TO_PARAM = "to";
    /**
     * Numero di caratteri da prendere prima del match della query del documento
     * riportato nel corpo di ogni <code>Hit</code>.
     *
     * @see		eu.lordedor.serena.application.modules.searchEngine.engine.SearchHits
     */
    protected final static int CHAR_COUNT_BEFORE_TOKEN = 50;
    /**
     * Numero di caratteri da prendere dopo del match della query del documento
     * riportato nel corpo di ogni <code>Hit</code>.
     *
     * @see		eu.lordedor.serena.application.modules.searchEngine.engine.SearchHits
     */
    protected final static int CHAR_COUNT_AFTER_TOKEN = 50;
    /**
     * Markers placed around each match of the first query word in a fragment. SearchHitComponent
     * turns them into strong tags after HTML escaping. They must therefore avoid the characters &,
     * <, >, " and ', or escaping would change them before they are found.
     */
    static final String BEGIN_KEYWORD_MARK = "@keyword_begins@";
    static final String END_KEYWORD_MARK = "@keyword_ends@";
    
    // Strutture che rappresentano la struttura del messaggio
    // di uscita della funzione get
    private static final String URL_PARAM = "@URL@";
    private static final String TYPE_PARAM = "@TYPE@";
    private static final String SUBJECT_PARAM = "@SUBJECT@";
    private static final String FRAGMENT_PARAM = "@FRAGMENT@";
    private static final String SCORE_PARAM = "@SCORE@";

    /**
     * One copy of this skeleton is filled for each hit. Its child tag names must match the names
     * SearchHitComponent reads (sh_type, sh_subject, sh_fragment, sh_score, and URL_TAG, which
     * both classes share). Values go inside CDATA, so markup characters in them are not escaped
     * here.
     */
    private static final String HIT_SKELETON =
            "<_system_search_hit>" +
            "\n  <" + URL_TAG + ">" +
            "<![CDATA[" + URL_PARAM + "]]>" +
            "</" + URL_TAG + ">" +
            "\n  <sh_type>" +
            "<![CDATA[" + TYPE_PARAM + "]]>" +
            "</sh_type>" +
            "\n  <sh_subject>" +
            "<![CDATA[" + SUBJECT_PARAM + "]]>" +
            "</sh_subject>" +
            "\n  <sh_fragment>" +
            "<![CDATA[" + FRAGMENT_PARAM + "]]>" +
            "</sh_fragment>" +
            "\n  <sh_score>" +
            "<![CDATA[" + SCORE_PARAM + "]]>" +
            "</sh_score>" +
            "\n</_system_search_hit>\n";

    private static final String DIMENSION_PARAM = "@DIMENSION@";
    private static final String RESULT_VALUE_PARAM = "@RESULT_VALUE@";
    /**
     * The hit elements are appended after the closing result tag, not inside it. In the response
     * they are therefore siblings of result within the service element.
     */
    private static final String RESULT_SKELETON =
            "<result dimension=\"" + DIMENSION_PARAM + "\">" +
            RESULT_VALUE_PARAM + "</result>";

    private static final String RESPONSE_PARAM = "@RESPONSE@";
    private static final String RESPONSE_SKELETON =
            "<serena><service name=\"get\">" +
            RESPONSE_PARAM +
            "  </service></serena>";

    private SearchEngine searcher;


    /**
     * Costruisce un motore di ricerca prendendo la directory che contiene
     * l'indice dal parametro <code>SEARCHENGINE_REPOSITORY</code> della
     * configurazione (vedi la classe <code>ApplicationConfiguration</code>).
     * 
     * @throws SearchEngineException Se il parametro non viene trovato nella
     *		configurazione.
     * 
     * @see eu.lordedor.serena.application.index.util.ApplicationConfiguration
     *
     */
    public SearchEngineHome() throws SearchEngineException {
		// The index directory comes from the SEARCHENGINE_REPOSITORY configuration parameter. If
		// that parameter is missing, construction fails before any SearchEngine is built.
		this(new File(getDefaultIndexDir()));
	}
    /**
     * Costruisce un motore di ricerca con la directory passata che contiene l'indice.
     *
     *@param indexDir
     *				La directory che contiene l'indice.
     *				
     *@throws SearchEngineException
     */
    private SearchEngineHome (
    		File indexDir) throws SearchEngineException {

        super();
        setSearcher(new SearchEngine(indexDir));
    }

    /**
     * Esegue una query nell'indice senza parametri aggiuntivi.
     *
     * @param queryString
     * 				la query da eseguire.
     * 
     * @return Una stringa nel seguente formato:
     * <code>
     * &lt;result dimension=\"" + DIMENSION_PARAM + "\"&gt;" +
     *     RESULT_VALUE_PARAM +
     * "&lt;/result&gt;" +
     * 
     * //e per ogni Hit ottenuto nella ricerca:
     * 
     * "&lt;_system_search_hit&gt;" +
     *     URL_TAG +
     *     TYPE_FIELD + 
     *     SUBJECT_FIELD +
     *     FRAGMENT_FIELD +
     *     SCORE_FIELD +
     * "&lt;/_system_search_hit&gt";
     * </code>
     *
     *      Dove RESULT_VALUE_PARAM è impostato ad 1 e DIMENSION_PARAM è impostato
     *      al numero di hit trovati dalla ricerca (0 in caso di errore).
     *      Nella &lt;_system_search_hit&gt si ha: URL è l'identificativo del documento (sotto forma di url), TYPE
     *      è il tipo del documento restituito, SUBJECT è l'oggetto del documento restituito (da
     *      cui poi è possibile ricavarne il titolo nell'applicazione), FRAGMENT un piccolo
     *      estratto che ha il match con la query, SCORE è un numero intero compreso fra 0 e 100
     *      che rappresenta la correttezza del documento restituito rispetto alla ricerca (100 è
     *      il valore più probabile che possa andar bene all'utente).
     *
     *
     * @throws DataManagerException
     */
    
    public String get(String queryString) throws DataManagerException {
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put(FROM_PARAM, Integer.valueOf(0));
    	params.put(TO_PARAM, Integer.valueOf(Integer.MAX_VALUE));
        return get(queryString, params);
    }

    /**
     * Esegue una query nell'indice.
     *
     * @param queryString
     * 			la query da eseguire.
     *
	 * @param params
	 * 			Una <code>Map</code> che contiene i seguenti parametri:
	 * 			<br>FROM_PARAM:
	 * 				Integer che specifica l'indice dell'elemento da cui partire nella
	 * 				costruzione del risultato.
	 * 			<br>TO_PARAM:
	 * 				Integer che specifica la fine (esclusa) dell'intervallo dove prendere
	 * 				gli elementi per la costruzione del risultato.
	 *
     * @return Una stringa nel seguente formato:
     *                                          <code>
     * &lt;result dimension=\"" + DIMENSION_PARAM + "\"&gt;" +
     *     RESULT_VALUE_PARAM +
     * "&lt;/result&gt;" +
     * 
     * //e per ogni Hit ottenuto nella ricerca:
     * 
     * "&lt;_system_search_hit&gt;" +
     *     URL_TAG +
     *     TYPE_FIELD + 
     *     SUBJECT_FIELD +
     *     FRAGMENT_FIELD +
     *     SCORE_FIELD +
     * "&lt;/_system_search_hit&gt";
     * </code>
     *
     *      Dove RESULT_VALUE_PARAM è impostato ad 1 e DIMENSION_PARAM è impostato
     *      al numero di hit trovati dalla ricerca (0 in caso di errore).
     *      Nella &lt;_system_search_hit&gt si ha: URL è l'identificativo del documento (sotto forma di url), TYPE
     *      è il tipo del documento restituito, SUBJECT è l'oggetto del documento restituito (da
     *      cui poi è possibile ricavarne il titolo nell'applicazione), FRAGMENT un piccolo
     *      estratto che ha il match con la query, SCORE è un numero intero compreso fra 0 e 100
     *      che rappresenta la correttezza del documento restituito rispetto alla ricerca (100 è
     *      il valore più probabile che possa andar bene all'utente).
     *
     */
	public String get(String queryString, Map<String, Object> params) {
        String response = RESULT_SKELETON;
        // Both keys must map to Integer values. A missing key or a value of another type throws
        // here, before any search runs. to is exclusive.
        int from = ((Integer) params.get(FROM_PARAM)).intValue();
        int to = ((Integer) params.get(TO_PARAM)).intValue();

        try {
            SearchHits hits = getSearcher().search(queryString);
            
            response = response.replace(RESULT_VALUE_PARAM, "1");
            // dimension is the total number of hits, not the number of hit elements emitted for
            // the from/to window. For example, 30 hits with from 0 and to 10 give dimension 30 and
            // ten hit elements.
            response = response.replace(DIMENSION_PARAM, new StringBuilder().append(hits.length()).toString());
            try {
                response += hitsToXml(queryString, hits, from, to);
            } finally {
                hits.close();
            }
        }
        catch (SearchEngineException e) {
        	// A failed search is reported like an empty one: the result value stays 1, dimension
        	// is 0, and no hit element follows.
        	response = response.replace(RESULT_VALUE_PARAM, "1");
        	response = response.replace(DIMENSION_PARAM, "0");
        }

        
        String ret = RESPONSE_SKELETON.replace(RESPONSE_PARAM, response);
        return ret;
    }
	
    /**
     * Cancella tutti i documenti presenti nell'indice.
     *
     * @return il risultato del reset del <code>SearchEngine</code>.
     */
    public boolean reset() {
        return getSearcher().reset();
    }

    /**
     * Aggiunge un documento all'indice passato dal costruttore del search engine.
     * Nel dettaglio il documento viene identificato da un'identificatore unico nell'indice
     * (che è la concatenazione di <code>dbId</code> e type).
     * Il documento indicizzato conterrà i campi passati in questa funzione
     * che sono url, type, subject e body.
     *
     *@param		dbId
     *				L'id che identifica in modo univoco l'oggetto nella DB.
     *
     *@param		urlId
     *				L'id che rappresenta il documento indicizzato dato in un
     *				forma ad url.
     *				Esempio: localhost~8080/object?SearchQuery=libro&type=list.
     *
     *@param		type
     *				Il tipo del documento (es. list).
     *
     *@param		subject
     *				Il subject del documento indicizzato.
     *
     *@param		body
     *				Il corpo del documento indicizzato.
     *
     *@throws		IOException
     *				Se si verifica un problema nella lettura del file.
     *@throws		SearchEngineException 
     *				Se si verifica un problema nella scrittura dell'indice.
     */
    public void addNode (
    		String dbId,
    		URL urlId,
    		String type,
    		String subject,
    		String body) throws IOException, SearchEngineException {
    	
    	// The URL is passed on in its toString() form.
    	addNode(dbId, urlId.toString(), type, subject, body);
	}

    /**
     * Aggiunge un documento all'indice passato dal costruttore del search engine.
     * Nel dettaglio il documento viene identificato da un'identificatore unico nell'indice
     * (che è la concatenazione di <code>dbId</code> e type).
     * Il documento indicizzato conterrà i campi passati in questa funzione
     * che sono url, type, subject e body.
     *
     *@param		dbId
     *				L'id che identifica in modo univoco l'oggetto nella DB.
     *
     *@param		urlId
     *				L'id che rappresenta il documento indicizzato dato in un
     *				forma ad url.
     *				Esempio: localhost~8080/object?SearchQuery=libro&type=list.
     *
     *@param		type
     *				Il tipo del documento (es. list).
     *
     *@param		subject
     *				Il subject del documento indicizzato.
     *
     *@param		body
     *				Il corpo del documento indicizzato.
     *
     *@throws		IOException
     *				Se si verifica un problema nella lettura del file.
     *@throws		SearchEngineException 
     *				Se si verifica un problema nella scrittura dell'indice.
     */
    public void addNode (
    		String dbId,
    		String urlId,
    		String type,
    		String subject,
    		String body) throws IOException, SearchEngineException {
    	
    	// An empty list, not null, stands for a node with no attachments.
    	addNode(dbId, urlId, type, subject, body, new ArrayList<File>());
	}
    /**
     * Aggiunge un documento all'indice passato dal costruttore del search engine.
     * Nel dettaglio il documento viene identificato da un'identificatore unico nell'indice
     * (che è la concatenazione di <code>dbId</code> e type).
     * Il documento indicizzato conterrà i campi passati in questa funzione
     * che sono url, type, subject, body e gli attachments.
     *
     *@param		dbId
     *				L'id che identifica in modo univoco l'oggetto nella DB.
     *
     *@param		urlId
     *				L'id che rappresenta il documento indicizzato dato in un
     *				forma ad url.
     *				Esempio: localhost~8080/object?SearchQuery=libro&type=list.
     *
     *@param		type
     *				Il tipo del documento (es. list).
     *
     *@param		subject
     *				Il subject del documento indicizzato.
     *
     *@param		body
     *				Il corpo del documento indicizzato.
     *
     * @param attachments
     *              I file attachments da indicizzare
     *
     *@throws		IOException
     *				Se si verifica un problema nella lettura del file.
     *@throws		SearchEngineException 
     *				Se si verifica un problema nella scrittura dell'indice.
     */
    public void addNode (
    		String dbId,
    		String urlId,
    		String type,
    		String subject,
    		String body,
            List<File> attachments) throws IOException, SearchEngineException {

    	// The index id is built by createNodeId from dbId and type. delNode builds it the same
    	// way, so both must keep going through that method or deletes will stop matching.
    	NodeContentToIndex nodeToAdd = new NodeContentToIndex(
                createNodeId(dbId, type), urlId, type, subject, body, attachments);

        addNode(nodeToAdd);
    }
    
    /**
     * Aggiunge un documento al search engine, rimuovendo prima l'eventuale
     * documento già indicizzato con lo stesso id.
     *
     * @param		nodeToAdd
     *				Il nodo da aggiungere 
     *
     *@throws		SearchEngineException 
     *				Se si verifica un problema nella scrittura dell'indice.
     */
    public void addNode(NodeContentToIndex nodeToAdd) throws SearchEngineException {
        try {
            // Any document already indexed under the same id is deleted first, so adding a node
            // twice replaces it rather than indexing it twice. A failure of the delete is ignored
            // and the add still runs; a failure of the add itself propagates.
            getSearcher().delDocument(nodeToAdd.getId());
		} catch (SearchEngineException e) { }
        
        getSearcher().addContent(nodeToAdd);
	}
    

    /**
     * Cancella un documento dall'indice che ha <code>dbId</code> e <code>type</code>.
     *
     *@param		dbId
     *				L'id da cercare.
     *
     *@param		type
     *				Il tipo del documento.
     *				 
     *@throws		SearchEngineException
     *				Se si verifica un problema nell'eliminare il documento dall'indice.
     */
    public void delNode(String dbId, String type) throws SearchEngineException {
        String idNodeToDel = createNodeId(dbId, type);
        getSearcher().delDocument(idNodeToDel);
    }
    
    private String createNodeId(String dbId, String type) {
    	// For example, dbId "42" and type "list" give "42_list".
    	return new StringBuilder().append(dbId).append("_").append(type).toString();
	}
    /**
     * Dato un insieme di risultati della ricerca, costruisce una stringa XML
     * con un elemento &lt;_system_search_hit&gt; per ogni risultato
     * compreso nell'intervallo richiesto.
     *
     *@param		queryString
     *				La query nell'indice che ha riempito <code>hits</code>.
     *
     * @param				hits
     * 					L'insieme dei risultati da cui leggere l'output.
     *
     *@param		from
     *				L'indice a partire dal quale costruire il risultato della richiesta.
     *
     * @param				to
     * 					L'indice fino a dove costruire il risultato della richiesta.
     *
     * @return				Una stringa XML contente il risultato della richiesta.
     *
     *@throws		SearchEngineException
     */
    private String hitsToXml(
    		String queryString,
    		SearchHits hits,
    		int from,
    		int to) throws SearchEngineException {
        
    	String ret = "";
        

        // Only to is clamped to the hit count. For example, from 5 and to 20 with 8 hits emit hits
        // 5 to 7. When from is at or past the clamped to, no hit element is produced.
        to = Math.min(to, hits.length());
        for (int i = from; i < to; i++) {
            Document hitDoc = hits.doc(i);
            String hitXml = HIT_SKELETON;

            hitXml = hitXml.replace(URL_PARAM, hitDoc.get(SearchHits.URL_FIELD));
            hitXml = hitXml.replace(TYPE_PARAM, hitDoc.get(SearchHits.TYPE_FIELD));
            hitXml = hitXml.replace(SUBJECT_PARAM, hitDoc.get(SearchHits.SUBJECT_FIELD));
            hitXml = hitXml.replace(FRAGMENT_PARAM, docFragment(hitDoc, queryString));
            hitXml = hitXml.replace(SCORE_PARAM, new StringBuilder().append(hits.scorePercent(i)).toString());
            ret += hitXml;
        }

        return ret;
    }

    /**
     * Genera un breve estratto che viene restituito in un risultato di una ricerca.
     * Viene passato il documento e la query che ha generato il match e con queste info
     * è possibile restituire una stringa che ha le seguenti caratteristiche:
     *  <li> La dimensione è al massimo <code>CHAR_COUNT_BEFORE_TOKEN</code> +
     *      <code>CHAR_COUNT_AFTER_TOKEN</code>, più gli eventuali "..." ai lati.
     *  <li> Ogni occorrenza della prima parola della query viene racchiusa fra
     *      <code>BEGIN_KEYWORD_MARK</code> e <code>END_KEYWORD_MARK</code>.
     *
     * @param doc
     *          Il documento di cui prendere l'estratto.
     *
     * @param queryString
     *          La query che ha generato il match.
     *
     * @return Una stringa che rappresenta l'estratto.
     *
     * @throws SearchEngineException
     *
     * @see #CHAR_COUNT_BEFORE_TOKEN
     * @see #CHAR_COUNT_AFTER_TOKEN
     */
    public String docFragment (
            Document doc,
            String queryString) throws SearchEngineException {

        // Only the text before the first space is looked for, and the lookup is case-sensitive
        // because indexOf is.
        String queryToken = queryString.split(" ")[0];
        String body = doc.get(SearchHits.BODY_FIELD);
        // If the word is not in the body, indexOf returns -1. The begin then clamps to 0 and the
        // end to min(49, body length), so the fragment is the start of the body with no marks.
        int tokenIndex = body.indexOf(queryToken);
        // Worked example: a token at index 120 in a 140-character body gives begin 70 and end 140.
        // The fragment is "..." plus characters 70 to 139, with no trailing dots. The window spans
        // at most 100 characters, and the token itself counts within the 50 after its start.
        int fragmentBegin = tokenIndex - CHAR_COUNT_BEFORE_TOKEN;

        if (fragmentBegin < 0) {
            fragmentBegin = 0;
        }

        int fragmentEnd = Math.min(tokenIndex + CHAR_COUNT_AFTER_TOKEN, body.length());
        String ret = body.substring(fragmentBegin, fragmentEnd);
        // Every occurrence inside the window is marked, not only the one found by indexOf. An
        // occurrence cut by either edge of the window is left unmarked.
        if (queryToken.length() > 0) {
            ret = ret.replace(queryToken, new StringBuilder().append(BEGIN_KEYWORD_MARK).append(queryToken).append(END_KEYWORD_MARK).toString());
        }

        if (fragmentBegin != 0) {
            ret = "..." + ret;
        }

        if (fragmentEnd != body.length()) {
            ret += "...";
        }

        return ret;
    }

    /**
     * Restituisce il <code>SearchEngine</code> che effettua la ricerca sull'indice.
     *
     *@return Il SearchEngine in uso.
     */
    private SearchEngine getSearcher() {
        return searcher;
    }

    /**
     * Imposta il <code>SearchEngine</code> che effettuerà la ricerca sull'indice.
     *
     *@param searcher
     * 			Il SearchEngine da settare.
     */
    private void setSearcher(SearchEngine searcher) {
        this.searcher = searcher;
    }

	/**
	 * The dom4j Document and Element forms of get and set, and the String forms of set, always
	 * throw. Only the String get and the node methods do work.
	 */
	@Override
	public org.dom4j.Document get(org.dom4j.Document query, Map<String, Object> params) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	@Override
	public org.dom4j.Document get(org.dom4j.Document query) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public Element get(Element query, Map<String, Object> params) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public Element get(Element query) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public org.dom4j.Document set(org.dom4j.Document query, Map<String, Object> params) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	@Override
	public org.dom4j.Document set(org.dom4j.Document query) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public Element set(Element query, Map<String, Object> params) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public Element set(Element query) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public String set(String query, Map<String, Object> params) throws DataManagerException {
		throw new UnsupportedOperationException();
	}

	public String set(String query) throws DataManagerException {
		throw new UnsupportedOperationException();
	}
	

    private static String getDefaultIndexDir() throws SearchEngineException {
    	try {
        	return ApplicationConfiguration.GetInstance().getParametro("SEARCHENGINE_REPOSITORY");
        }
        catch (SerenaException e) {
        	String theError = 	"[SearchEngineHome]: non trovo parametro SEARCHENGINE_REPOSITORY";
        	LogService.getInstance().error(theError, e);
        	// The cause is only logged here; the thrown exception does not carry it.
        	throw new SearchEngineException();
        }
	}

}
