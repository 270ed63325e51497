package eu.lordedor.serena.dataManager;

import eu.lordedor.serena.common.XSerenaLibrary;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Questo DataManager ridefinisce il modo in cui vengono passate le richieste al <code>DataManagerHome</code>.<br>
 * <br>
 * Se al metodo get o set si passa il documento di una richiesta in cui siano presenti più <code>DataClass</code>
 * esso la spezza in più richieste (ciascuna relativa ad una sola DataClass), le esegue, e quindi riunifica le
 * risposte in un unico <code>Document</code>. Al di fuori di <code>DataManager</code> non vi è alcuna differenza:
 * il funzionamento è del tutto identico a quello di <code>DataManagerHome</code>, solo che quando vengono passati una
 * o più <code>DataClass</code> esse vengono spezzate in una o più richieste con una sola <code>DataClass</code>, e
 * vengono inoltrate al DataManagerHome.<br>
 * <br>
 * Attualmente il DataManagerMultiRequestHome non supporta richieste con più <code>Service</code>, solo una.
 *
 * @see DataManagerHome
 *
 */
public class DataManagerMultiRequestHome extends DataManagerHome {

//	############# METODI DI SERVIZIO ##################
	/**
	 * @param realDataManager il DataManagerHome a cui inoltrare le singole richieste
	 */
	public DataManagerMultiRequestHome(DataManagerHome realDataManager) {
		// get and set call this delegate for every split request, so it must not be null.
		setRealDataManager(realDataManager);
	}

	/**
	 * Perform a <code>get</code> request to a real <code>DataManagerHome</code> (which must be defined).
	 * If the <code>Document</code> passed by parameter contains more than one <code>DataClass</code>, each of them is
	 * queried separately, and the document returned is a unification of each single response.
	 *
	 * @param query
	 * @param params
	 *
	 * @return The unification of each single response.
	 *
	 * @throws DataManagerException
	 *
	 * @see DataManagerMultiRequestHome
	 * @see DataManagerHome#get(Document, Map)
	 */
	@Override
	public Document get(Document query, Map<String,Object> params)
			throws DataManagerException {

		// Each DataClass is sent as its own request, in document order and with the same params
		// map. The first DataManagerException stops the loop, and the responses gathered so far
		// are discarded.
		List<Document> requests = splitRequests(query);
		List<Document> responses = new Vector<Document>();
		for (Document request : requests)
			responses.add( getRealDataManager().get(request, params) );
		Document ret = unifyResponse(responses);
		return ret;
	}

	/**
	 * Perform a <code>set</code> request to a real <code>DataManagerHome</code> (which must be defined).
	 * If the <code>Document</code> passed by parameter contains more than one <code>DataClass</code>, each of them is
	 * queried separately, and the document returned is a unification of each single response.
	 *
	 * @param query
	 * @param params
	 *
	 * @return The unification of each single response.
	 *
	 * @throws DataManagerException
	 *
	 * @see DataManagerMultiRequestHome
	 * @see DataManagerHome#set(Document, Map)
	 */
	@Override
	public Document set(Document query, Map<String,Object> params)
			throws DataManagerException {

		List<Document> requests = splitRequests(query);
		List<Document> responses = new Vector<Document>();
		// Requests that already ran before a failure are not undone.
		for (Document request : requests)
			responses.add( getRealDataManager().set(request, params) );
		Document ret = unifyResponse(responses);
		return ret;
	}

//	############# METODI PRIVATI ##################
	private List<Document> splitRequests(Document doc) {

		List<Document> ret = new Vector<Document>();

		// Session and profile are optional. A NullPointerException in the session lookup also
		// skips the profile lookup, and any value left null is omitted from every single request.
		String sessionId = null;
		String profile = null;
		try {
			sessionId = XSerenaLibrary.retrieveSessionId(doc);
			profile = XSerenaLibrary.retrieveProfileName(doc);
		} catch (NullPointerException e) {;}

		Element serviceElement = XSerenaLibrary.selectServiceElement(doc);
		List<Attribute> serviceAttributes = serviceElement.attributes();
		List<Element> serviceChildrenElements = serviceElement.elements();
		for (Element dataElement : serviceChildrenElements) {
			// Every single request carries a copy of all the original service attributes.
			Document singleRequest = createSingleRequest(serviceAttributes, dataElement, sessionId, profile);
			ret.add(singleRequest);
		}

		return ret;
	}

	/**
	 * Service attributes are taken from the first response only, so the list must not be empty.
	 */
	private Document unifyResponse(List<Document> responses) {

		Document ret = XSerenaLibrary.createXSerenaDocument("response");
		ret = XSerenaLibrary.addService(ret);
		Element serviceElement = XSerenaLibrary.selectServiceElement(ret);
		List<Attribute> serviceAttributes = XSerenaLibrary.selectServiceElement(responses.get(0)).attributes();
		for (Attribute serviceAttribute : serviceAttributes) {
			Attribute newServiceAttribute = (Attribute) serviceAttribute.clone();
			serviceElement.add(newServiceAttribute);
		}

		// The result is valid only if every response is valid, and the dimensions add up. For
		// example, responses of dimension 2 and 5 give 7; a single invalid response makes the
		// whole result invalid.
		boolean res = true;
		int dimension = 0;

		for (Document response : responses) {
			res = res && XSerenaLibrary.isValidResult(response);
			dimension += XSerenaLibrary.selectResultDimension(response);
			List<Element> dataElements = XSerenaLibrary.selectDataClasses(response);
			for (Element dataElement : dataElements) {
				// The DataClass element is cloned so that each response keeps its own elements.
				Element newDataElement = (Element) dataElement.clone();
				serviceElement.add(newDataElement);
			}
		}

		XSerenaLibrary.setResultValue(ret, res);
		XSerenaLibrary.setResultDimension(ret, dimension);

		return ret;
	}

	private Document createSingleRequest(List<Attribute> serviceAttributes, Element dataElement, String sessionId, String profile) {
		Document ret = XSerenaLibrary.createXSerenaDocument("request");
		if (sessionId != null)
			ret = XSerenaLibrary.addSession(ret, sessionId);
		if (profile != null)
			ret = XSerenaLibrary.addProfile(ret, profile);
		ret = XSerenaLibrary.addService(ret);
		Element serviceElement = XSerenaLibrary.selectServiceElement(ret);
		for (Attribute serviceAttribute : serviceAttributes) {
			Attribute newServiceAttribute = (Attribute) serviceAttribute.clone();
			serviceElement.add(newServiceAttribute);
		}
		// The DataClass is cloned, so the caller's query document keeps
		// its DataClass elements once the call returns.
		serviceElement.add((Element) dataElement.clone());
		return ret;
	}

//	############# GET E SET ##################

	/**
	 * Restituisce il <code>DataManagerHome</code> concreto che interagisce
	 * con i data object.
	 * @return
	 */
	private DataManagerHome getRealDataManager() {
		return realDataManager;
	}

	/**
	 * Imposta il <code>DataManagerHome</code> concreto che interagisce
	 * con i data object.
	 */
	private void setRealDataManager(DataManagerHome realDataManager) {
		this.realDataManager = realDataManager;
	}


//	############## ATTRIBUTI ##################

	// Il DataManagerHome concreto locale
	private DataManagerHome realDataManager;

}
