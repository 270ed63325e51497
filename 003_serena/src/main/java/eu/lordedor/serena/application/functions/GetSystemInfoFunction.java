/*
 * Returns one fact about the current request, chosen by the param parameter: the full request URL
 * (the default), the server name, or the remote client's host. Any other value gives "". Because
 * it extends CachedFunction, each result is cached per session, user and parameter values, so
 * later requests get the first value. That lasts until reload=true recomputes it, fme=1 empties
 * the cache, or FUN_GET_SYSTEM_INFO_CACHE_ENABLED is set to 0.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class GetSystemInfoFunction extends CachedFunction {
	private static final String FUNCTION_NAME = "FUN_GET_SYSTEM_INFO";
	
	private static final String PARAM_PARAM = "param";
	
	private static final String URL_FIELD = "url";
	private static final String SERVER_NAME_FIELD = "server_name";
	private static final String HOST_FIELD = "host";
	
	private static final String PARAM_DEFAULT = "url";
	
	@Override
	protected String doNotCachedMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String ret = "";
		
		String fieldParam = retrieveParam(params, PARAM_PARAM, PARAM_DEFAULT);
		
		if(fieldParam.equals(URL_FIELD)){
			// getRequestURL returns a StringBuffer without the query string, hence the String
			// copy.
			ret = new String(request.getRequestURL());
		}
		else if(fieldParam.equals(SERVER_NAME_FIELD)){
			ret = request.getServerName();
		}
		else if(fieldParam.equals(HOST_FIELD)){
			ret = request.getRemoteHost();
		}
		
		return ret;
	}

	@Override
	protected String getFunctionName() {
		return FUNCTION_NAME;
	}
}
