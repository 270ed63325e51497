package eu.lordedor.serena.application.modules.searchEngine;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Rappresenta un oggetto (url) restituito da un risultato di una query nel search
 * engine interno all'applicazione.
 *
 */
public class SearchHitComponent extends OldPageComponent {
    /**
     * Il nome del componente come definito nel xml del componente.
     */
    private static final String COMPONENT_NAME = "search-hit";
    /**
     * Il nome del tag in cui è contenuto l'url dell'oggetto scelto e che quindi sarà direzionato.
     */
    private static final String URL_TAGNAME = SearchEngineHome.URL_TAG;
    /**
     * Il nome del tag in cui è contenuto il tipo dell'oggetto restituito.
     */
    private static final String TYPE_TAGNAME = "sh_type";
    /**
     * Il nome del tag in cui è contenuto il subject dell'oggetto restituito.
     */
    private static final String SUBJECT_TAGNAME = "sh_subject";
    /**
     * Il nome del tag in cui è contenuto la breve sequenza di parole dell'oggetto restituito.
     */
    private static final String FRAGMENT_TAGNAME  = "sh_fragment";
    /**
     * Il nome del tag in cui è contenuto lo score dell'oggetto restituito.
     */
    private static final String SCORE_TAGNAME = "sh_score";
    
    /**
     * Placeholders in the search-hit component skeleton. They have the same text as those in
     * SearchEngineHome, but they are filled from the parsed hit element rather than from the
     * index.
     */
    private static final String URL_PARAM = "@URL@";
    private static final String TYPE_PARAM = "@TYPE@";
    private static final String SUBJECT_PARAM = "@SUBJECT@";
    private static final String FRAGMENT_PARAM = "@FRAGMENT@";
    private static final String SCORE_PARAM = "@SCORE@";
    
    /**
     * Crea un oggeto che rappresenta l'oggetto restituito da un risultato di una query
     * nel search engine interno all'applicazione.
     *
     *@param componentsPath
     *				La pathname dei componenti.
     *
     *@param data
     *				L'elemento che contiene i dati del risultato della ricerca.
     *
     *@param id
     *				L'identificativo del componente.
     *
     *@param interfaceItem
     *				Il tag &lt;interface&gt; presente nell'xml del servizio.
     *
     *@param entityItem
     *				Il tag &lt;entity&gt; presente nell'xml del servizio.
     *
     *@param request
     *				L'oggetto che rappresenta la richiesta HTTP.
     */
    public SearchHitComponent(
    		String componentsPath,
    		Element data,
    		String id,
			Element interfaceItem,
    		Element entityItem,
    		HttpServletRequest request) {

        super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
    }


    /**
     * Restituisce il contenuto del componente, costruito a partire dallo
     * scheletro del componente sostituendo i dati del risultato e
     * evidenziando le parole cercate con &lt;strong&gt;.
     */
    @Override
    public String getContent() {
    	Element data = getData();
    	
    	// Every value is escaped before it enters the skeleton, so indexed text is shown as text
    	// and is not read as HTML.
    	String url = escapeHtml(data.elementText(URL_TAGNAME));
    	String type = escapeHtml(data.elementText(TYPE_TAGNAME));
    	String subject = escapeHtml(data.elementText(SUBJECT_TAGNAME));
    	String fragment = escapeHtml(data.elementText(FRAGMENT_TAGNAME));
    	// The keyword marks become strong tags only after escaping. The marks contain no character
    	// that escapeHtml changes, so they arrive here intact, and these tags are the only raw
    	// markup left in the fragment.
    	fragment = fragment.replace(SearchEngineHome.BEGIN_KEYWORD_MARK, "<strong>");
    	fragment = fragment.replace(SearchEngineHome.END_KEYWORD_MARK, "</strong>");
    	String score = escapeHtml(data.elementText(SCORE_TAGNAME));
    	
    	// The skeleton is fetched again on each call and filled by plain text replacement.
    	String ret = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);    	
    	ret = ret.replace(URL_PARAM, url);
    	ret = ret.replace(TYPE_PARAM, type);
    	ret = ret.replace(SUBJECT_PARAM, subject);
    	ret = ret.replace(FRAGMENT_PARAM, fragment);
    	ret = ret.replace(SCORE_PARAM, score);
    	
    	return ret;
    }

    /**
     * Null is returned as null. The text is scanned once, left to right, so an ampersand written
     * by an earlier substitution is never escaped again. For example, a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
