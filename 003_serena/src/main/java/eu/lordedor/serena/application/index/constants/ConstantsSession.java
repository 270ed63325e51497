package eu.lordedor.serena.application.index.constants;

/**
 * Costanti sugli attributi di sessione.
 */
public class ConstantsSession {

	/**
	 * Attributi della sessione anonima da eliminare quando l'utente si autentica.
	 */
	public static final String[] TO_RESET_WHEN_LOGGED_IN = {
		"MENU_NAVIGATION_FUNCION_CACHED_ROOT_ID",
		"LAST_QUERY_LIST_CACHE",
		"LAST_QUERY_DETAIL_EDIT",
		"FORM_METHOD_TEMPLATE_CACHE",
		"WIDGET_HTML_PARSER",
		"LAST_NAVIGATION_MILESTONE",
		"dataForFilterSelection"
	};
}
