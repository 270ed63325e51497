/*
 * Replaces every literal occurrence of search in string with replace. When string or search is
 * missing, it logs a warning and returns "".
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Funzione generica di replace di stringa
 */
public class ReplaceFunction extends DefaultFunction {

	private static final String FUNCTION_NAME = "FUN_REPLACE";
	private static final String STRING_PARAM = "string";
	private static final String SEARCH_PARAM = "search";
	private static final String REPLACE_PARAM = "replace";
	
	//Stringa utilizzata per escaping spazi all'interno del parametro search
	private static final String ESCAPE_SPAZIO = "# #";
	
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String string = retrieveParam(params, STRING_PARAM, null);
		String search = retrieveParam(params, SEARCH_PARAM, null);
		String replace = retrieveParam(params, REPLACE_PARAM, "");
		
		if(string == null || search == null) {
			LogService.getInstance().warn("[ReplaceFunction] Chiamata non valida, manca il parametro string o search");
			return "";
		}
		
		//Si ripristinano gli spazi codificati con ESCAPE_SPAZIO
		search = search.replace(ESCAPE_SPAZIO, " ");
		
		// This is a literal match, not a regex, and replace defaults to "". Example: string "a b
		// c", search "b# #c" and replace "x" give "a x". An empty search puts replace between
		// every character and at both ends.
		return string.replace(search, replace);
	}

}
