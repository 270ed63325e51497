package eu.lordedor.serena.dataManager;

import eu.lordedor.serena.logging.LogService;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Subclasses implement only get and set on dom4j Documents. The Element and String overloads
 * convert their input and delegate to those two. Overloads without params pass a new, empty map.
 */
public abstract class DataManagerHome {

	/**
     * Restituisce un documento con la risposta alla query passata.
     * I parametri sono forniti sulla base di quanto previsto per il DataManager.
     * @param query La query da eseguire.
     * @param params I parametri da utilizzare nell'esecuzione della query.
     * @return
     * @throws DataManagerException DataManager's related exception.
     */
    public abstract Document get(Document query, Map<String,Object> params) throws DataManagerException;

    /**
     * Segnala nel log che il DataManager non prevede il log di sistema della query e poi invoca get(query, params).
     * I DataManager che supportano il log della query possono ridefinire questo metodo.
     * @param query
     * @param params
     * @param logTheQuery indica se deve essere fatto prima il log (o il debug) della query.
     * @return
     * @throws DataManagerException
     */
    public Document get(Document query, Map<String,Object> params, boolean logTheQuery) throws DataManagerException {
    	// The logTheQuery flag is ignored here and the query is run without logging; subclasses
    	// that can log the query override this method.
    	LogService.getInstance().warn("[DataManagerHome]->get - Attenzione - richiesta query con sytem log a DataManager che ne Ã¨ sprovvisto!");
    	return get(query, params);
    }
    
    /**
     * Restituisce un documento con la risposta alla query passata.
     * I parametri sono forniti sulla base di quanto previsto per il DataManager.
     * @param query La query da eseguire.
     * @param params I parametri da utilizzare nell'esecuzione della query.
     * @return
     * @throws DataManagerException
     */
    public abstract Document set(Document query, Map<String,Object> params) throws DataManagerException;

    /**
     * Segnala nel log che il DataManager non prevede il log di sistema della query e poi invoca set(query, params).
     * I DataManager che supportano il log della query possono ridefinire questo metodo.
     * @param query
     * @param params
     * @param logTheQuery indica se deve essere fatto prima il log (o il debug) della query.
     * @return
     * @throws DataManagerException
     */
    public Document set(Document query, Map<String,Object> params, boolean logTheQuery) throws DataManagerException {
    	LogService.getInstance().warn("[DataManagerHome]->set - Attenzione - richiesta query con sytem log a DataManager che ne Ã¨ sprovvisto!");
    	return set(query, params);
    }
    
    /**
     * Wrapper dei metodi 'get' di cui sopra. Utilizza una Map di parametri vuoti.
     * @see DataManagerHome#get(Document, Map)
     * @param query
     * @return
     * @throws DataManagerException
     */
    public Document get(Document query) throws DataManagerException {
    	// A new map is made on every call, so an implementation that writes into params never sees
    	// values left by an earlier call.
    	Map<String,Object> params = new HashMap<String,Object>();
    	return get(query, params);
    }
    
    /**
     * Wrapper dei metodi 'set' di cui sopra. Utilizza una Map di parametri vuoti.
     * @see DataManagerHome#set(Document, Map)
     * @param query
     * @return
     * @throws DataManagerException
     */
    public Document set(Document query) throws DataManagerException {
    	Map<String,Object> params = new HashMap<String,Object>();
    	return set(query, params);
    }
    
    /**
     * Wrapper dei metodi 'get' di cui sopra. Eseguono le opportune conversioni da e verso oggetti Element.
     * @param query
     * @param params
     * @return
     * @throws DataManagerException
     */
    public Element get(Element query, Map<String,Object> params) throws DataManagerException {
    	// The query is copied into a new document, so the caller's element stays where it is in
    	// its own tree.
    	Document queryDoc = elementToDocument(query);
    	// Only the root element of the response is returned; whatever else the document holds
    	// outside the root is dropped.
    	return documentToElement(get(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'set' di cui sopra. Eseguono le opportune conversioni da e verso oggetti Element.
     * @param query
     * @param params
     * @return
     * @throws DataManagerException
     */
    public Element set(Element query, Map<String,Object> params) throws DataManagerException {
    	Document queryDoc = elementToDocument(query);
    	return documentToElement(set(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'get' di cui sopra utilizzando una Map di parametri vuoti.
     * Eseguono le opportune conversioni da e verso oggetti Element.
     * @see DataManagerHome#get(Element, Map)
     * @param query
     * @return
     * @throws DataManagerException
     */
    public Element get(Element query) throws DataManagerException {
    	Document queryDoc = elementToDocument(query);
    	Map<String,Object> params = new HashMap<String,Object>();
    	return documentToElement(get(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'set' di cui sopra utilizzando una Map di parametri vuoti.
     * Eseguono le opportune conversioni da e verso oggetti Element.
     * @see DataManagerHome#set(Element, Map)
     * @param query
     * @return
     * @throws DataManagerException
     */
    public Element set(Element query) throws DataManagerException {
    	Document queryDoc = elementToDocument(query);
    	Map<String,Object> params = new HashMap<String,Object>();
    	return documentToElement(set(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'get' di cui sopra. Eseguono le opportune conversioni da e verso stringhe.
     * @param query
     * @param params
     * @return
     * @throws DataManagerException
     */
    public String get(String query, Map<String,Object> params) throws DataManagerException {
    	Document queryDoc = stringToDocument(query);
    	return documentToString(get(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'set' di cui sopra. Eseguono le opportune conversioni da e verso stringhe.
     * @param query
     * @param params
     * @return
     * @throws DataManagerException
     */
    public String set(String query, Map<String,Object> params) throws DataManagerException {
    	Document queryDoc = stringToDocument(query);
    	return documentToString(set(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'get' di cui sopra utilizzando una Map di parametri vuoti.
     * Eseguono le opportune conversioni da e verso stringhe.
     * @see DataManagerHome#get(String, Map)
     * @param query
     * @return
     * @throws DataManagerException
     */
    public String get(String query) throws DataManagerException {
    	Document queryDoc = stringToDocument(query);
    	Map<String,Object> params = new HashMap<String,Object>();
    	return documentToString(get(queryDoc, params));
    }
    
    /**
     * Wrapper dei metodi 'set' di cui sopra utilizzando una Map di parametri vuoti.
     * Eseguono le opportune conversioni da e verso stringhe.
     * @see DataManagerHome#set(String, Map)
     * @param query
     * @return
     * @throws DataManagerException
     */
    public String set(String query) throws DataManagerException {
    	Document queryDoc = stringToDocument(query);
    	Map<String,Object> params = new HashMap<String,Object>();
    	return documentToString(set(queryDoc, params));
    }
    
    
    
    /* Metodi di conversione */
	
    /**
     * Metodo di conversione da un oggetto Document di dom4j. Utilizza l'Element radice.
     * Da utilizzare quando si ritiene di operare su un oggetto XML che abbia come solo elemento aggiuntivo rispetto alla stringa, il tag di inizio documento (<?xml ...)
     * @param doc
     * @return
     */
    private Element documentToElement(Document doc) {
    	
    	// Returns null for a document without a root element.
    	return doc.getRootElement();
    	
    }
    
    /**
     * Metodo di conversione da un oggetto Element di dom4j.
     * @param elem
     * @return
     */
    private Document elementToDocument(Element elem) {
    	
    	// The clone is required because dom4j will not add an element that already has a parent.
    	// It also leaves the caller's tree unchanged.
    	return DocumentHelper.createDocument((Element)elem.clone());
    	
    }
    

    /**
     * Metodo di conversione da un oggetto Document di dom4j.
     * @param doc
     * @return
     */
    private String documentToString(Document doc) {
    	
    	// The result is a complete document, so stringToDocument can parse it back.
    	return doc.asXML();
    	
    }
    
    /**
     * Metodo di conversione ad un oggetto Document di dom4j.
     * Le entità esterne non vengono risolte.
     * @param str
     * @return
     * @throws DataManagerException
     */
    private Document stringToDocument(String str) throws DataManagerException {
    	
    	Document ret = null;
    	try {
			SAXReader reader = new SAXReader();
			// Both external entity features are switched off before reading, so a DOCTYPE cannot
			// make the parser fetch files or network resources.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ret = reader.read(new StringReader(str));
		} catch (DocumentException | SAXException e) {
			// Parse errors and unsupported features both surface as DataManagerException with the
			// generic error code; only the message of the cause is carried.
			throw new DataManagerException(e.getMessage());
		}
		
		return ret;
    }

    /**
     * Metodo di utility finalizzato ad i DataManager che operano da DataManager decoratori (i quali possiedono un altro DataManager).
     * Viene utilizzato solo da quei DataManagerHome che direttamente si occupano dell'esecuzione di una query e non da coloro che possiedono un membro privato DataManager.
     * @return
     */
    public DataManagerHome getRealPersistence() {
    	// Managers that run queries themselves return this. A decorator that holds another
    	// DataManagerHome can override this to expose the inner manager.
    	return this;
    }
    
}
