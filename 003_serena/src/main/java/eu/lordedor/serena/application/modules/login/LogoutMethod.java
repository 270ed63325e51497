/*
 * Ends the current session and answers with a redirect to the same request URI. The redirect is
 * signalled by throwing RedirectException, not by returning content.
 */
package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutMethod extends DefaultMethod {

	private static final long serialVersionUID = 8550351171919010982L;

	private static final String METHOD_NAME = "logout";

	/**
     * Costruttore
     */
    public LogoutMethod(DefaultModule parentModule,  
                    String[] defaultParameters){
      	super(parentModule, defaultParameters);
    }
	/* (non-Javadoc)
	 * @see eu.lordedor.serena.application.core.modules.DefaultMethod#doMethod(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		// Invalidation unbinds every session attribute, so the request that follows the redirect
		// runs in a new session.
		request.getSession().invalidate();
		// doMethod never returns normally; every call ends in this exception, which carries the
		// current URI.
		throw new RedirectException(request.getRequestURI());
	}


	/* (non-Javadoc)
	 * @see eu.lordedor.serena.application.core.modules.DefaultMethod#getName()
	 */
	@Override
	protected String getName() {
		return METHOD_NAME;
	}

}
