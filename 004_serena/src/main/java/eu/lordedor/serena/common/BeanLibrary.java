package eu.lordedor.serena.common;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.nodes.NodeLibrary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Static helpers that load bean XML files into one shared cache keyed by path and run item XPath
 * queries against them.
 */
public class BeanLibrary 
{
	private static final String FILE_PARAM = "@FILE@";
	private static final String BEAN_FILE_ERROR = "[PAGE COMPOSER] Il file bean @FILE@ e' malformato oppure non esiste";
	/**
	 * Placeholder in the item XPath templates. The item name is inserted verbatim between double
	 * quotes, so it must not contain a double quote. Entity templates match on xml/name, interface
	 * and controller ones on name.
	 */
	private static final String ITEM_NAME_PARAM = "@ITEM_NAME@";
	
	/**
	 * Stringa XPath per la ricerca di un item di un'entita'.
	 */
	static final String ENTITY_ITEM_XPATH = "/bean/attributes/item[xml/name=\"" + ITEM_NAME_PARAM + "\"]";
	
	/**
	 * Stringa XPath per la ricerca di un item di un'interfaccia.
	 */
	static final String INTERFACE_ITEM_XPATH = "/bean/attributes/item[name=\"" + ITEM_NAME_PARAM + "\"]";
	
	/**
	 * Stringa XPath per la ricerca di un item di un controller.
	 */
	public static final String CONTROLLER_ITEM_XPATH = "/bean/attributes/item[name=\"" + ITEM_NAME_PARAM + "\"]";

	
	/**
	 * Cache dei bean delle interfacce e delle entita'. La chiave e' il nome del file
	 * mentre il valore e' il Document associato al file.
	 */
	private static Map<String, Document> EntityAndInterfaceCache = new HashMap<String, Document>();

	
	
	/**
	 * Permette di re-inizializzare la BeanLibrary, cioe' di ri-leggere tutti i file bean.
	 */
	public static void reset()
	{
		// Swaps in a new empty map. Documents already returned stay usable, but the next lookup
		// reads the file again.
		BeanLibrary.EntityAndInterfaceCache = new HashMap<String, Document>();
	}
	
	
	protected static Element getBean(String dirPath, Element element, String defaultBeanFileName) throws DocumentException {
		
		Element ret = null;
        
		try {
			// The grandparent's name selects the bean file: instance name "user" gives dirPath +
			// "/user.xml". A missing parent or grandparent throws NullPointerException and leads
			// to the default file.
			Element granpaElement = element.getParent().getParent();
			String instanceName = granpaElement.getName();
	    
			ret = getBean(dirPath, instanceName); 
        }
        catch (NullPointerException e) {
        	ret = BeanLibrary.getBean(defaultBeanFileName).getRootElement();
        }
        
        return ret;
	}
	
	
	public static Element getBean(String dirPath, String instanceName) throws DocumentException {
		return getBean(dirPath + "/" + instanceName + ".xml").getRootElement();
	}
	
    		
	/**
	 * Ritorna il Document che rappresenta il file bean.
	 * 
	 * @param beanFileName nome del file bean
	 */
	private static Document getBean(String beanFileName) throws DocumentException
	{
		Document theDocument = null;
		
		// The key is the path string exactly as given, so two spellings of one file are cached
		// separately. Failed reads are never stored and are retried on the next call.
		if (EntityAndInterfaceCache.containsKey(beanFileName))
			theDocument = EntityAndInterfaceCache.get(beanFileName);
		else {
			File beanFile = new File(beanFileName);
			
			SAXReader reader = new SAXReader();
			// nessuna risoluzione di entita' esterne nei file bean
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e) {
				// parser senza supporto per queste feature: si prosegue con le impostazioni di default
			}
	        theDocument = reader.read(beanFile);
	        
	        // Every caller receives this same Document instance. Changes made to it are seen by
	        // later lookups until reset().
	        EntityAndInterfaceCache.put(beanFileName, theDocument);
		}
		return theDocument;
	}
	
	
	public static Element getParentItem(String dirPath, String xpath, Element element, String defaultItemFile) throws DocumentException {
		
		Element ret = null;
		
        try {
        	Element instanceElement = null;
        	String itemName = null;
        	
        	// The instance is the grandparent and the item name is the parent's name.
        	instanceElement = element.getParent().getParent();
	            
	    	itemName = element.getParent().getName();
	    
	    	ret = getItem(dirPath, xpath, instanceElement, itemName);
        }
        catch (NullPointerException e) {
        	// Returns the root element of the default item file, not an item selected inside it.
        	ret = BeanLibrary.getItem(defaultItemFile);
        }
        
        return ret;
	}
	
	
    /**
     * Ritorna l'elemento radice del file bean indicato.
     * 
     * @param beanFileName nome del file bean
     * @throws DocumentException se il file e' malformato oppure non esiste
     */
	private static Element getItem(String beanFileName) throws DocumentException {
        Document beanXml = null;
		
        try {
        	beanXml = getBean(beanFileName);
        }
        catch (DocumentException ex) {
        	// The new exception carries only the message naming the file. The original exception's
        	// message is not included.
        	throw new DocumentException(BEAN_FILE_ERROR.replace(FILE_PARAM, beanFileName));
        }
        
        Element item = beanXml.getRootElement();
        return item;
	}


	protected static Element getItem(String dirPath, String xpath, String instanceName, String itemName) throws DocumentException {
		
		// getItem reads only the name of this detached element.
		Element fakeInstanceElement = DocumentHelper.createElement(instanceName);
		
        return getItem(dirPath, xpath, fakeInstanceElement, itemName);
	}
	
	/**
	 * Ritorna la definizione item relativa ad un certo elemento del file bean.
	 * 
	 * @param dirPath directory in cui si trova il file bean
	 * @param xpath espressione xpath relativa ad un certo file bean
	 * @param instanceElement elemento il cui nome identifica il file bean
	 * @param itemName nome dell'item da cercare
	 * @throws DocumentException
	 */
	protected static Element getItem(String dirPath, String xpath, Element instanceElement, String itemName) throws DocumentException {
		
		String instanceName = instanceElement.getName();
		
		Document xml = getBean(dirPath + "/" + instanceName + ".xml");
		
		// For example, the interface template with "title" becomes
		// /bean/attributes/item[name="title"].
		String query = xpath.replace(ITEM_NAME_PARAM, itemName);
	        
        XPath xPathSelector = DocumentHelper.createXPath(query);
	    // Null when no item matches. When several match, the first one is returned.
	    Element itemElement = (Element)xPathSelector.selectSingleNode(xml);
		
	    return itemElement;
	}
	
	
	public static String createBeanFileErrorMessage(File beanFile) {
		return BEAN_FILE_ERROR.replace(FILE_PARAM, beanFile + "");
	}
	
	public static String retrieveRvsEntititesPath (String rvsName) {
	    return retrieveRvsRootPath (rvsName) + "/entities";
	}
	
	public static String retrieveRvsInterfacesPath (String rvsName) {
	    return retrieveRvsRootPath (rvsName) + "/interfaces";
	}
	
	public static String retrieveRvsControllersPath (String rvsName) {
	    return retrieveRvsRootPath (rvsName) + "/controllers";
	}

	
	public static String retrieveRvsRootPath (String rvsName) {
	    // For example, rvsName "alpha" gives realpath + "/conf/remote/alpha". A null name gives a
	    // "null" segment.
	    return ConstantsBaseLibrary.realpath + "/conf/remote" + "/" + rvsName;
	}
	
	public static String retrieveNodeEntitiesPath (String rvsName, String nodeName) {
	    return retrieveNodeRootPath (rvsName, nodeName) + "/entities";
	}
	
	public static String retrieveNodeInterfacesPath (String rvsName, String nodeName) {
	    return retrieveNodeRootPath (rvsName, nodeName) + "/interfaces";
	}
	
	public static String retrieveNodeControllersPath (String rvsName, String nodeName) {
	    return retrieveNodeRootPath (rvsName, nodeName) + "/controllers";
	}
	
	public static String retrieveNodeRootPath (String rvsName, String nodeName) {
	    return retrieveRvsRootPath (rvsName) + "/" + NodeLibrary.convertNodeUri2FileSystemNodeName(nodeName);
	}

}
