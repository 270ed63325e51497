/*
 * Shortens text for display. Markup is first reduced to plain text. The text is then either cut
 * before the first match of the PAT regular expression, or truncated to LEN characters (default
 * 100) at a word boundary with "[...]" appended.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CutFunction extends DefaultFunction {
	private static Character[] terminatorChars = {' ', '.', ';', ',', '-'};
	public static List<Character> TERMINATOR = Arrays.asList(terminatorChars);

	
	private static final String FUNCTION_NAME = "FUN_CUT";
	
	private static final String LEN_DEFAULT = "100";
	
	private static final String STR_PARAM = "STR";
	private static final String LEN_PARAM = "LEN";
	private static final String PATTERN_PARAM = "PAT";
	
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String str = retrieveParam(params, STR_PARAM, null);
		String len = retrieveParam(params, LEN_PARAM, LEN_DEFAULT);
		String pat = retrieveParam(params, PATTERN_PARAM, null);
		
		if(str == null){
			LogService.getInstance().warn("[CutFunction] Chiamata non valida, manca il parametro STR");
			return "";
		}
		else{
			// Only text containing "<" is parsed, and if parsing fails the original string, tags
			// included, goes on unchanged.
			if(str.contains("<")){
				SimpleHtmlParser parser = new SimpleHtmlParser();
				try {
					parser.parseHtml(str);
					str = parser.asText();
				} catch (Exception e) {}
			}
			if(pat != null){
				// When PAT is given, LEN is ignored: "abc;def" with PAT ";" gives "abc".
				str = str.split(pat)[0];
			}
			else{
				//tronca
				int lenToCut;
				try{
					lenToCut = Integer.parseInt(len);
				}
				catch(Exception e){
					LogService.getInstance().warn("[CutFunction] Chiamata non valida, il parametro LEN deve essere un intero");
					// A non-numeric LEN returns the text after markup removal, but uncut.
					return str;
				}
				str = CutFunction.cut(str, lenToCut);
			}
		}
		
		return str;
	}

	private static String cut(String str, int lenToCut) {
		String ret = str;
		if(str.length() > lenToCut) {
			ret = str.substring(0, lenToCut);
			// Drops characters back to the last terminator, which is kept. For "Hello world" with
			// 8, the cut gives "Hello wo", which shrinks to "Hello " and returns "Hello [...]".
			// With no terminator in the first lenToCut characters, only "[...]" remains.
			while(ret.length() > 0 && !(TERMINATOR.contains(ret.charAt(ret.length() - 1)))) {
				ret = ret.substring(0, ret.length() - 1);
			}
			ret += "[...]";
		}
		return ret;
	}
}
