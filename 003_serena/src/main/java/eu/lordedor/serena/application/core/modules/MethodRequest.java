package eu.lordedor.serena.application.core.modules;

import javax.servlet.http.HttpServletRequest;

/**
 * La richiesta di un metodo html.
 */

public class MethodRequest
{

	/**
	 * Costruttore.
	 * 
	 * @param httpRequest
	 *            Richiesta dell'utente.
	 */
	public MethodRequest(HttpServletRequest httpRequest)
	{
		// Holds only the servlet request.
		this.httpRequest = httpRequest;
	}

	private HttpServletRequest	httpRequest;

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}

}
