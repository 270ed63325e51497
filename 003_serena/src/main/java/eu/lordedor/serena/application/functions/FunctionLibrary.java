package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Questa libreria contiene metodi "standard" utilizzati nelle funzioni 
 * 
 *
 */
public class FunctionLibrary{
	/**
	 * Interroga il data manager con la query passata in query.
	 * La query deve essere un albero xml. Questa query viene poi 
	 * passata e processata da tutti i servizi interni di SErENA.
	 * 
	 * Il risultato del data manager viene poi passato al presentation 
	 * maanager. Questo risultato e' un DOM DataManagerResponse.xsd
	 *  
	 * @param query
	 * @param request
	 * @return elemento che punta alla presentation request
	 * @throws DataManagerException
	 * @throws PermissionException
	 */
	public static Element retrieveData(Document query, HttpServletRequest request) throws DataManagerException, PermissionException {
		// The request goes with the query to the data fetch, then the result is converted for
		// presentation. Neither step catches anything, so callers receive DataManagerException or
		// PermissionException directly.
		Document data = ApplicationLibrary.getData(query, request);
		Element ret = ApplicationLibrary.prepareDataForPresentation(data);
		
		return ret;
	}
	
}
