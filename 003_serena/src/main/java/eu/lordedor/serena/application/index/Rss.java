/*
 * Serves cached RSS XML. The first "/" segment of the q parameter names a feed in the RssCache
 * singleton, which the first request creates, and the stored XML string is printed with an XML
 * content type.
 */
package eu.lordedor.serena.application.index;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Rss extends SerenaServlet {
	
	
	
	private static final long serialVersionUID = -6582309487536684820L;
	
	/**
	 * 
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		super.init();
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// si utilizza il metodo doGet anche per il metodo post della http
		doGet(request, response);

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		ServletOutputStream out = response.getOutputStream();
		
		initResponse(response);
		
		String q = request.getParameter("q");
		// For q="sport/x" the lookup key is "sport". An empty q still gives one empty segment, so
		// qParam is null only when q is absent.
		String[] qParams = q != null ? q.split("/") : new String[0];
		String qParam=null;
		
		if (qParams.length >0) {
			qParam=qParams[0];
		}
		
		if (qParam == null) 
		{
			out.print("metodo non specificato");
		}
		else {
			
			// The first call builds the cache and takes its base URLs from this request.
			RssCache myInstance = RssCache.getInstance(request);
			
			if (myInstance.XmlCache.get(qParam) != null)
			{
				out.print(myInstance.XmlCache.get(qParam).toString());
			}
			else {
				out.print("metodo non riconosciuto");
			}
			
		}

	}
	
	/**
	 * Inizializza il content-type xml dell'output http
	 * 
	 * @param response
	 * @return response
	 */
	protected HttpServletResponse initResponse(HttpServletResponse response) {
		super.initResponse(response);
		// The content type set by the superclass is overridden with XML in ISO-8859-1.
		response.setContentType("text/xml; charset=ISO-8859-1");
		
		return response;
	}
	

}
