/*
 * Returns the part of string from begin up to, but not including, end. begin defaults to 0, end
 * defaults to the string's length, and a missing string counts as "".
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * funzione che ritaglia una stringa
 *
 */
public class SubstringFunction extends DefaultFunction{

	private static final String FUNCTION_NAME = "FUN_SUBSTRING";
	private static final String STRING_PARAM = "string";
	private static final String STRING_DEFAULT = "";
	private static final String BEGIN_PARAM = "begin";
	private static final String BEGIN_DEFAULT = "0";
	private static final String END_PARAM = "end";
	
	@Override
	protected String getFunctionName() {
		return FUNCTION_NAME;
	}

	public String doMethod(HttpServletRequest request,
			Map<String, String> params) throws SerenaException {
		String dirtyContent = retrieveParam(params, STRING_PARAM, STRING_DEFAULT);
		String ret = "";
		try{
			// A bad number or an out-of-range index, including begin greater than end, is caught
			// below and gives "". Example: string "abcdef" with begin 2 and end 4 gives "cd", and
			// without end gives "cdef".
			int beginIndex = new Integer(retrieveParam(params, BEGIN_PARAM, BEGIN_DEFAULT));
			int endIndex = new Integer(retrieveParam(params, END_PARAM, String.valueOf(dirtyContent.length())));		
			ret = dirtyContent.substring(beginIndex, endIndex);
			
		}catch(Exception e){
			String errorMsg = "Problemi nel fare il substring di " + dirtyContent;
			LogService.getInstance().error("[" + FUNCTION_NAME + "] " + errorMsg, e);
		}
		return ret;
	}

}
