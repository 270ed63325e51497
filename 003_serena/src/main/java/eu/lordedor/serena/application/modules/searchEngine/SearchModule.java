package eu.lordedor.serena.application.modules.searchEngine;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.application.modules.searchEngine.engine.SearchEngineException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;

/**
 * Rappresenta il modulo della ricerca all'interno del'index.
 *
 */
public class SearchModule extends DefaultModule {

	private static final long serialVersionUID = 1771862616104689546L;
	/**
     * Nome del modulo: object.
     */
    private static final String MODULE_NAME = "object";

    protected static final String QUERY_GET_PARAM = "SearchQuery";
    protected static final String TYPE_GET_PARAM = "type";

	private SearchEngineHome searcher;

    /**
     * Inizalizza il search engine e la definizioni dei metodi del modulo.
     *
     *@throws IndexQueryException
     *				Nel caso si verifica un'eccezione nella chiamata di <code>super.init();</code>.
     *
     *@throws IOException
     *				Se non è possibile inizializzare il search engine.
     *@throws RedirectException
     *				Se si verifica un errore nel redirect della chiamata ad un metodo nella chiamata
     *				di <code>super.init();</code>.
     */
	@Override
	public void init() throws IndexQueryException, IOException, RedirectException {
    	try {
    		// searcher has to be set before setUpMethods runs, because FetchMethod is handed the
    		// field's value at that moment.
    		searcher = new SearchEngineHome();
		} catch (SearchEngineException e) {
    		LogService.getInstance().error("[SEARCH ENGINE] Problemi nell'inizializzare il search engine", e);
    		// The engine error is logged here and replaced by an IOException without a cause, so
    		// that it fits the throws clause of init.
    		throw new IOException();
		}
		
        super.init();
    }

	/**
	 * Registra il metodo di ricerca, disponibile anche come metodo "list".
	 */
	@Override
	protected void setUpMethods() {
		FetchMethod fetchMethod = new FetchMethod(searcher, this, getDefaultParameters());
		addMethod(fetchMethod);
		// The same FetchMethod object is also mapped under "list", so both names share one
		// instance.
		getMethods().put("list", fetchMethod);
	}

	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}
}
