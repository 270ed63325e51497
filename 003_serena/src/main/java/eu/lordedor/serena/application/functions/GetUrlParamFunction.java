/*
 * Echoes a request parameter into the page, named by param (default "p"). It first cuts a
 * fixed-length prefix and suffix off the value, then escapes HTML special characters. An absent
 * parameter gives "".
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class GetUrlParamFunction extends DefaultFunction {

	private static final String FUNCTION_NAME = "FUN_GET_URL_PARAM";
	
	private static final String PARAM_PARAM = "param";
	private static final String PARAM_DEFAULT = "p";
	
	private static final String PRE_PARAM = "pre";
	private static final String PRE_DEFAULT = "";
	
	private static final String POST_PARAM = "post";
	private static final String POST_DEFAULT = "";

	
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String ret = "";

		String urlParamName = retrieveParam(params, PARAM_PARAM, PARAM_DEFAULT);
		String urlParam = request.getParameter(urlParamName);
		if(urlParam != null){
			String pre = retrieveParam(params, PRE_PARAM, PRE_DEFAULT);
			String post = retrieveParam(params, POST_PARAM, POST_DEFAULT);
			// Cuts by length only, without checking the text: with pre "[" and post "]", both
			// "[abc]" and "xabcy" give "abc". The value must be at least as long as pre and post
			// together, or substring throws StringIndexOutOfBoundsException.
			ret = urlParam.substring(pre.length());
			ret = ret.substring(0, ret.length() - post.length());
			ret = escapeHtml(ret);
		}
				
		return ret;
	}

	/**
	 * Replaces the five characters that carry meaning in HTML text and quoted attributes: "a<b &
	 * 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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
