/*
 * Loads and caches, per entity name, the XML definition of a persisted bean. GetInstance keeps one
 * instance per name in a static table and builds it on first request through loadDefinition.
 * loadDefinition checks that the root is bean and reads the data source, ordering, grouping and
 * new-id flag. It then passes the attributes element to loadFromDom, which fills per-attribute
 * tables of type text, key text, xml child elements and whole item elements. The getters return
 * those same tables, not copies.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class BeanDescription {

	/**
	 * Static cache keyed by bean name, created lazily by GetInstance; every caller asking for the
	 * same name shares one instance and its tables.
	 */
	protected static Hashtable<String, BeanDescription> Register = null;
	protected Document myDefinition = null;
	protected String name = "";
	protected String fileName = "";
	/**
	 * Attribute name mapped to the text of its type element, filled by loadFromDom; getTipo parses
	 * these values as ints.
	 */
	protected Hashtable tipi = new Hashtable();
	/**
	 * Attribute name mapped to the text of its key element.
	 */
	protected Hashtable chiave = new Hashtable();
	protected Hashtable attributeXmlMapping = new Hashtable();
	protected Hashtable attributeItemMapping = new Hashtable();
	protected String dataSource;
	protected String listOrder;
	protected String listGrouping;
	/**
	 * True only when the needNewId text is exactly "1"; any other text or a missing element leaves
	 * it false.
	 */
	protected boolean doINeedNewID;

	public BeanDescription(String beanName) throws SerenaException {
		loadDefinition(beanName);
	}

	/**
	 * The file is read on the first call for a name only; if the constructor throws, nothing is
	 * stored, so a later call reads the file again.
	 */
	public static BeanDescription GetInstance(String beanName) throws SerenaException {
		if (Register == null) {
			Register = new Hashtable<String, BeanDescription>();
		}
		if (!Register.containsKey(beanName)) {
			Register.put(beanName, new BeanDescription(beanName));
		}
		return Register.get(beanName);
	}

	public Hashtable getChiave() {
		return chiave;
	}

	public Hashtable getAttributeXmlMapping() {
		return attributeXmlMapping;
	}

	public Hashtable getAttributeItemMapping() {
		return attributeItemMapping;
	}

	public String getDataSource() {
		return dataSource;
	}

	public boolean isDoINeedNewID() {
		return doINeedNewID;
	}

	public String getListOrder() {
		return listOrder;
	}

	public String getListGrouping() {
		return listGrouping;
	}

	public String getFileName() {
		return fileName;
	}

	public String getName() {
		return name;
	}

	public Hashtable getTipi() {
		return tipi;
	}

	/**
	 * Example: a stored "4" returns 4, an attribute without a type element returns -1, and
	 * non-numeric text throws NumberFormatException.
	 */
	public int getTipo(String theKey) {
		Object val = tipi.get(theKey);
		if (val != null) {
			return new Integer(val.toString());
		} else {
			return -1;
		}
	}

	public Document getDefinition() {
		return myDefinition;
	}

	protected void loadDefinition(String beanName) throws SerenaException {
		SAXReader reader = new SAXReader();
		// The path is the directory that PersistenceConfiguration resolves for /conf/entities/,
		// followed by the bean name and .xml.
		String nomeFile = PersistenceConfiguration
				.MapServerDirectory("/conf/entities/") + beanName + ".xml";
		Element root;
		try {
			myDefinition = reader.read(new File(nomeFile));
		} catch (DocumentException e) {
			String message = "Errore nella lettura del file " + nomeFile
					+ " contente il file con gli errori nella lingua selezionata";
			
			e.printStackTrace();
			throw new SerenaException(message);
		}
		name = beanName;

		root = myDefinition.getRootElement();
		// Only the root name is checked here; child elements are looked up afterwards.
		if (!root.getName().equals("bean")) {
			throw new SerenaException("Xml "
					+ nomeFile
					+ " non corretto: manca nodo root "
					+ "bean");
		}

		dataSource = root.element("data_source").getText();
		// Each of these is read on its own; a missing element leaves its field null or false.
		try {
			listOrder = root.elementText("order_by");
			listGrouping = root.elementText("group_by");
			doINeedNewID = "1".equals(root.elementText("needNewId")) ? true: false;
		} catch (Exception e) {

		}
		 // Any exception from the attributes section, such as a missing attributes element or an
		 // item without a name child, is logged as a warning and not rethrown, so the tables hold
		 // only what was read before the failure.
		 try {
		 Element currentNode = root.element("attributes");
		 loadFromDom(currentNode);
		 } catch (Exception e1) {
			 LogService.getInstance().warn("Errore file di configurazione BEAN, manca un attributo nuovo (serena version)");
		}
	}

	/**
	 * Maps a child element name to its table: type to tipi, key to chiave, and anything else to
	 * null so that loadFromDom skips it.
	 */
	private Hashtable whichDictionary(String attribute) {
		Hashtable res = null;
		res = attribute.equals("type") ? tipi : res;
		res = attribute.equals("key") ? chiave : res;
		return res;
	}

	/**
	 * Example: an item named code with type 4 and key 1 gives tipi code=4 and chiave code=1, and
	 * stores the item under code; a later item with the same name overwrites these entries.
	 */
	private void loadFromDom(Element root) {
		Hashtable currentDictionary = null;
		Element item;
		Iterator i = root.elementIterator("item");
		while (i.hasNext()) {
			item = (Element) i.next();
			String attrName = item.element("name").getText();
			attributeItemMapping.put(attrName, item);

			Iterator j = item.elementIterator();
			while (j.hasNext()) {
				Element element = (Element) j.next();

				if (element.getNodeType() == Node.ELEMENT_NODE
						&& !element.getName().equals("name")) {
					if (element.getName().equals("xml")) {
						attributeXmlMapping.put(attrName, element);
						
					} else {
						currentDictionary = whichDictionary(element.getName());
						if (currentDictionary != null) {
							currentDictionary.put(attrName, element.getText());
						
						}
					}
				}

			}
		}

	}
}
