/*
 * Servlet filter that answers 403 Forbidden to requests whose servlet path reaches into a
 * subdirectory not listed in the allowed_paths init parameter, and passes all others down the
 * chain. init builds the prefix list once, and doFilter asks mustForbid for each request and then
 * either calls handleInvalidAccess or continues the chain, never both.
 */
package eu.lordedor.serena.application.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PathFilter implements Filter {
	//This filter require a parameter allowed_paths
	//allowed_paths is a comma separated list of paths to allow
	
	private static final String ALLOWED_PATHS_PARAM = "allowed_paths";
	
	private static final String PARAM_SEPARATOR = ",";
	
	private String[] allow;
	
	public void init(FilterConfig config) throws ServletException {
	    //Take the allowed path
	    String allowedPaths = config.getInitParameter(ALLOWED_PATHS_PARAM);
	    if(allowedPaths == null) {
	        allow = new String[0];
	    }
	    else {
	        // Entries are not trimmed, so "/css, /js" yields " /js" with a leading space, which no
	        // servlet path starting with "/" matches.
	        allow = allowedPaths.split(PARAM_SEPARATOR);
	    }
	}
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if(mustForbid(request)) {
			handleInvalidAccess(response);
		}
		else {
			chain.doFilter(request, response);
		}
	}

	private boolean mustForbid(ServletRequest request){
		boolean ret = true;
		String path = ((HttpServletRequest)request).getServletPath();
		
		// A path with no second slash, such as "/ModuleIndex" or "", counts as a direct servlet
		// call and is always let through, while "/img/a.png" needs a matching prefix.
		boolean isServlet = (path.indexOf("/", 1) < 0);
		if(isServlet) {
			ret = false;
		}
		else{
			for(String allowedPath: getAllow()){
				// This is a plain prefix test: with "/img" allowed, both "/img/a.png" and
				// "/images/b.png" pass. With no allowed paths, every nested path is forbidden.
				boolean isAllowedPath = path.startsWith(allowedPath);
				if(isAllowedPath){
					//l'accesso è lecito se accedo ad una qualsiasi
					//directory che comincia per uno degli allowed_paths
					ret = false;
					break;
				}
			}
		}
		
		return ret;
	}
	
	private void handleInvalidAccess(ServletResponse response) throws IOException{
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	public void destroy() {
		allow = null;
	}
	
	private String[] getAllow() {
		return allow;
	}
}
