package eu.lordedor.serena.common;

import javax.servlet.http.HttpServletRequest;

/**
 * This class extends a def {@link FakeServletRequest}, 
 * overriding the getParameterValues with the single value of its fake parameter,
 * if it is present
 *
 */
public class ParamOverridingFakeServletRequest extends FakeServletRequest {

	
	public ParamOverridingFakeServletRequest(HttpServletRequest request) {
		super(request);		
	}
	

	/**
	 * Returns at most the first value of the parameter, or null when absent, even if the request
	 * carried several values.
	 */
	@Override
	public String[] getParameterValues(String name) {
		
		String[] ret = null;
		
		String fakeParam = getParameter(name);
		if (fakeParam != null) {
			ret = new String[1];
			ret[0] = fakeParam;
		}
		
		return ret;
		
	}	
	
	
	
}
