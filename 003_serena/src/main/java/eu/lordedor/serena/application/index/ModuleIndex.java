package eu.lordedor.serena.application.index;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleException;
import eu.lordedor.serena.application.metaEnvironments.HtmlChecker;
import eu.lordedor.serena.application.metaEnvironments.MetaEnvironment;
import eu.lordedor.serena.application.metaEnvironments.MetaEnvironmentManager;
import eu.lordedor.serena.application.metaEnvironments.ModuleLoadingLibrary;
import eu.lordedor.serena.application.widgets.WidgetParser;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet che esegue i moduli di un metaambiente 
 * 
 */
public class ModuleIndex extends SerenaServlet {

	private static final long serialVersionUID = -1743646282740648766L;
	private MetaEnvironmentManager metaEnvManager;

	/**
	 * @param request request http
	 * @param response risposta http
	 * @throws ServletException eccezione
	 * @throws IOException eccezione IO
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		super.doGet(request, response);
		
		ServletOutputStream out = response.getOutputStream();
		String result = "";
		
		try {

			String query = retrieveQuery(request);
			
			// ping and timestamp are answered before any module lookup, so they work without a
			// metaenvironment in the session.
			if (embeddedFunction(out, query, response)) {
				return;
			}
			
			DefaultModule moduleToCall = retrieveModuleToCall(request, query);
			String methodToCall = ModuleLoadingLibrary.retrieveMethodName(query);
			
			// On any caught exception result stays empty: the client gets an empty body and no
			// content type from this method, and the error is only logged.
			result = execute(moduleToCall, methodToCall, request, response);

			// elimina i tag allegati a qualsiasi output di un metodo. Non elimina i CDATA 
			result = HtmlChecker.doMethod(result);
						
			// seleziona il content-type del metodo del modulo  
			String contentType = moduleToCall.getContentType(methodToCall);

			// setta il contenttype nell'output http 
			initResponse(response, contentType);
			
			
		} catch (IndexQueryException e) {

			// Only fixed text is logged; the exception message and stack trace are not.
			String errorMsg = "Problemi nella lettura della query";
			LogService.getInstance().error(
					"[MODULE INDEX] " + errorMsg);

		} catch (ModuleException e) {

			String errorMsg = "Problemi durante il caricamento del modulo";
			LogService.getInstance().error(
					"[MODULE INDEX] " + errorMsg);

		} catch (SerenaException e) {

			// IndexQueryException extends SerenaException, so its catch has to stay above this
			// general one.
			String errorMsg = "Problema durante il caricamento del modulo";
			LogService.getInstance().error(
					"[MODULE INDEX] " + errorMsg);

		} 

		// Characters outside ISO-8859-1 become '?' in this round trip.
		result = new String(result.getBytes("ISO-8859-1"), "ISO-8859-1");

		out = response.getOutputStream();
		out.print(result);

	}

	/**
	 * 
	 * @param out out
	 * @param query query
	 * @param response risposta http
	 * @return vero se la funzione embedded e' NO MODULE e pertanto e' stata gestita; falso altrimenti
	 * @throws IndexQueryException eccezione
	 * @throws IOException eccezione IO
	 */
	private boolean embeddedFunction(
			ServletOutputStream out, 
			String query, 
			HttpServletResponse response
			) throws IndexQueryException, IOException {
		
		String moduleName = ModuleLoadingLibrary.retrieveModuleName(query);
		
		// se il modulo e' ping, restituisce 'pong'; se e' timestamp, la data corrente
		if (moduleName != null) {
			
			// Names match case-sensitively; 'Ping' goes on to module lookup.
			if (moduleName.equals("ping")) {
				
				String contentType = "text/html";
				initResponse(response, contentType);
				out = response.getOutputStream();
				out.print("pong");
				return true;

			} 
			else
			if (moduleName.equals("timestamp")) {
				
				String contentType = "text/html";
				initResponse(response, contentType);
				out = response.getOutputStream();
				// Date.toString gives the server's local time, formatted as EEE MMM dd HH:mm:ss
				// zzz yyyy.
				out.print(new Date().toString());
				return true;
			}

		}	
		
		return false;
		
	}
	
	
	/**
	 * 
	 * @param request request http
	 * @param response risposta http
	 * @return output del modulo
	 * @throws IndexQueryException eccezione
	 * @throws ModuleException eccezione
	 * @throws SerenaException eccezione
	 */
	public String execute(
			HttpServletRequest request, 
			HttpServletResponse response) 
			throws IndexQueryException, ModuleException, SerenaException {
		
			// Same path as doGet without ping/timestamp, HtmlChecker or content-type setup; errors
			// are thrown to the caller instead of logged.
			String query = retrieveQuery(request);
			DefaultModule moduleToCall = retrieveModuleToCall(request, query);
			String methodToCall = ModuleLoadingLibrary.retrieveMethodName(query);
			
			return execute(moduleToCall, methodToCall, request, response);
	}
	
	/**
	 * Esegue il metodo del modulo e ne elabora l'output
	 *  
	 * @param module modulo
	 * @param method metodo
	 * @param request request http
	 * @param response risposta http
	 * @return output del metodo del modulo
	 * @throws SerenaException  eccezione
	 * @throws IndexQueryException eccezione
	 */
	private String execute(
			DefaultModule module, 
			String method, 
			HttpServletRequest request,
			HttpServletResponse response) 
			throws SerenaException, IndexQueryException {

		String ret = null;
		
			// A null module or a null postParsing result raises NullPointerException here, which
			// the catch below turns into a SerenaException with a hint.
			try {
					
				//esegue la preparazione per il metodo del modulo
				ret = module.postParsing(request, response, module.doMethod(
						method, request, response));
				
				ret = ret.replace("@CONTEXT@", request.getContextPath());
				
				if ("text/html".equals(module.getContentType(method))) {

                    // rimuove il blocco @PAGE_TITLE@titolo/@PAGE_TITLE@
                    int pTpos = ret.indexOf("@PAGE_TITLE@");
                    // The closing /@PAGE_TITLE@ is expected after the opening marker. Example:
                    // 'a@PAGE_TITLE@Home/@PAGE_TITLE@b' gives title 'Home' and output 'ab'.
                    if (pTpos >-1) {
                        int pEpos = ret.indexOf("/@PAGE_TITLE@", pTpos + "@PAGE_TITLE@".length());
                        if (pEpos > -1) {
                            String pageTitle = ret.substring(pTpos + "@PAGE_TITLE@".length(),pEpos);
                            // Every copy of the same title block is removed, not only the first.
                            ret = ret.replace("@PAGE_TITLE@" + pageTitle + "/@PAGE_TITLE@","");                        
                        }
                    }
                    
					// Widgets are expanded only when the request was mapped to /ModuleIndex;
					// callers reaching execute under another servlet path get the text unparsed.
					if (request.getServletPath().equals("/ModuleIndex")) {
						ret = WidgetParser.getInstance().parse(request, ret);
					}
					
				}

				return ret;

			} catch (NullPointerException e) {
				throw new SerenaException("[MODULE INDEX] Impossibile chiamare un modulo. " +
						"Controllare che il metaambiente sia caricato, che il modulo esista, " +
						" che abbia il nome corretto (case sensitive) " +
						"e che abbia i permessi corretti");
			}
	}

	/**
	 * 
	 * @param request request http
	 * @param response risposta http
	 * @throws ServletException eccezione
	 * @throws IOException eccezione IO
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// si utilizza il metodo doGet anche per il metodo post della http
		doGet(request, response);

	}

	/**
	 * Ritorna la stringa contenente la query
	 * 
	 * @param request request http
	 * @return query
	 * @throws IndexQueryException eccezione
	 */
	private String retrieveQuery(HttpServletRequest request) throws IndexQueryException {

		String ret = null;
		
		// getParameterValues returns null when q is absent.
		String[] qParams = request.getParameterValues("q");
		
		// si controlla se c'e' una e una sola definizione del parametro q
		if (qParams != null && qParams.length==1) {
			// Exactly one q value is accepted; a missing q and a repeated q raise the same
			// exception.
			ret = qParams[0];
		}
		// altrimenti lancia l'eccezione
		else {
		    String errorMsg = "ModuleIndex non puo' gestire piu' query contemporaneamente";
			throw new IndexQueryException(errorMsg);
		}
		
		return ret;
	}

	/**
	 * Recupera il modulo chiamato dalla query
	 * 
	 * @param request http request
	 * @param query query
	 * @return modulo chiamato
	 * @throws IndexQueryException
	 * @throws ModuleException
	 */
	private DefaultModule retrieveModuleToCall(HttpServletRequest request, String query) 
	throws IndexQueryException, ModuleException {

		DefaultModule ret = null;

		// Recupera il metaambiente in esecuzione dal gestore dei metaambienti
		MetaEnvironment me = getMetaEnvManager().retrieveMetaEnvFromSession(request);

		// Without a metaenvironment in the session no module can be resolved.
		if (me == null) {
			String errorMsg = "Impossibile caricare il metaambiente";
			throw new ModuleException(errorMsg);
		}
		
		// recupera il nome del modulo dalla query
		String moduleName = ModuleLoadingLibrary.retrieveModuleName(query);

		// si recupera il riferimento al modulo dal metaambiente caricato
		ret = me.getModule(moduleName);

		return ret;
	}

	/**
	 * Getter per il metaEnvManager
	 * @return metaEnvManager
	 */
	private MetaEnvironmentManager getMetaEnvManager() {
		// Resolved lazily from the shared MetaEnvironmentManager instance on first use, not in
		// init.
		if (this.metaEnvManager == null) {
			setMetaEnvManager(MetaEnvironmentManager.getInstance());
		}
		return metaEnvManager;
	}

	/**
	 * Setter per il metaEnvManager
	 * @param metaEnvManager gestore di metaambienti
	 */
	private void setMetaEnvManager(MetaEnvironmentManager metaEnvManager) {
		this.metaEnvManager = metaEnvManager;
	}

}
