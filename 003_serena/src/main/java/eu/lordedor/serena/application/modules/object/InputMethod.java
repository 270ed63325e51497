package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.auth.PermissionsCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 * Metodo adibito alla send dei dati
 * 
 * 
 */
public class InputMethod extends ObjectMethod {
    /**
     * Chiave per la versione obbligatoria per AbstractApplicationObject
     */
    private static final long serialVersionUID = -805485972733081863L;

    /** Nome del metodo */
    private static final String METHOD_NAME = "input";

    /**
     * Costruttore di default: il parentModule e` il modulo a cui appartiene il
     * metodo corrente.
     * 
     * @param parentModule
     *            modulo al quale appartiene il metodo corrente
     * @param defaultParameters
     *            lista dei parametri di default (da configurazione).
     */
    public InputMethod(final DefaultModule parentModule,
            final String[] defaultParameters) {
        super(parentModule, defaultParameters);

    }

    /**
     * Processa i dati inseriti e scrive sulla response un messaggio xml
     * contenente la risposta della persistenza e la nuova location.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @return "" Result vuoto
     * @throws SerenaException
     *             in caso di errori nella persistenza o nella scrittura della risposta
     */
    @Override
    public String doMethod(final HttpServletRequest request, final HttpServletResponse response) throws SerenaException {
    	Document xmessage = null;
        // Set before the body is written; the reply is always an XML document.
        response.setContentType("text/xml");

		ServletOutputStream out;
		try {
			Document query = createQuery(request);
			// Data is persisted first. The permissions cache is reset only after a valid result,
			// and an invalid one stops here with the error message taken from the response.
			Document dbResponse = ApplicationLibrary.setData(query, request);
			if(XSerenaLibrary.isValidResult(dbResponse)) {
				// clear cache
				updateCache(query);				
			} else {
				throw new SerenaException(XSerenaLibrary.selectErrorMessage(dbResponse));
			}
			// compose a message with the inserted data
			xmessage = createXMessage(query, dbResponse);
			out = null;
			
		} catch (Exception e) {
			// Any failure while building, persisting or composing becomes a SerenaException
			// carrying only the message, and nothing is written to the response.
			throw new SerenaException(e.getMessage());
		}
		
		try {
			// The XML is printed, flushed and closed; a failure in any of these steps becomes a
			// SerenaException.
			out = response.getOutputStream();
			out.println(xmessage.asXML()); // write xmessage to output stream
			out.flush();
		} catch (IOException e) {
			throw new SerenaException(e.getMessage());
		} finally {
			if(out != null) try {
				out.close();
			} catch (IOException e) {
				throw new SerenaException(e.getMessage());
			}
		}
    	
        
        // The reply has already been written to the stream, so the returned string is empty.
        return "";        
    }
    
	/**
	 * Resets the class permissions cache if the inserted data
	 * refers to system data.
	 * 
	 * @param query query document
	 */
	private void updateCache(Document query) {
		String className = XSerenaLibrary.selectFirstDataClass(query).getName();

		// Only these five system classes reset the permissions cache, and only for the class
		// written; other classes leave it unchanged. The query must hold at least one data class.
		if(className.equals("_system_group")
				|| className.equals("_system_user")
				|| className.equals("_system_class_auth")
				|| className.equals("_system_instance_auth")
				|| className.equals("_system_module_admin")) {
					PermissionsCache.resetCheck(className);
		}
		
		return;
	}

	/**
	 * Creates the query for the SerenaClient.
	 * 
	 * @param request request to be processed
	 * @return document
	 * @throws WrongParamsException wrong parameters format 
	 * @throws SerenaException unhandled exception
	 */
	protected Document createQuery(HttpServletRequest request)
			throws FormParamsParser.WrongParamsException, SerenaException {
		  // Every request parameter goes into the query together with the session id.
		  return EditLibrary.createXML(request.getParameterMap(), request.getSession().getId() ); 
    }
    
    /**
     * Composes a response document containing the persisted data
     * 
     * @param query query
     * @param dbResponse response coming from the DB
     * @return the composed document
     * @throws SerenaException unhandled exception
     */
    private Document createXMessage(Document query, Document dbResponse) throws SerenaException {
    	Document ret = dbResponse;

    	String currentClass = XSerenaLibrary.selectFirstDataClass(query).getName(); 
		// The reply is the persistence response with a new location added, pointing at the edit
		// page of the created item.
		ret = XSerenaLibrary.setNewLocation(ret, createNewLocation(ret, currentClass));
    	
    	return ret;
    }
    
	/**
	 * Composes the new location link.
	 * 
	 * @param doc response document containing the new id
	 * @param currentClass currentClass to be put into the link 
	 * @return the next location URL
	 */
	private String createNewLocation(Document doc, String currentClass) {
		String newId = XSerenaLibrary.retrieveNewIdResult(doc); 
		// E.g. module object, class news and new id 17 give
		// ?q=object/complex_detail_edit/CLS=news/ID=17.
		String ret="?q="+getParentModule().getName()+"/complex_detail_edit/CLS="+currentClass+"/ID="+newId;
		return ret;
	}

    /**
     * Ritorna il nome del metodo
     * 
     * @return Nome del metodo
     */
    @Override
    protected String getName() {
        return METHOD_NAME;
    }
}
