/*
 * Resolves XML bean definitions for entities, interfaces and controllers, and single attribute
 * items within them, by choosing a directory and handing it to BeanLibrary, which parses each file
 * once and caches the Document by path. The directory comes from a caller-supplied File, the local
 * conf folders under ConstantsBaseLibrary.realpath, a remote folder conf/remote/<rvsName>, or a
 * node folder beneath it. Element-based lookups take the bean name from the element's ancestors
 * and fall back to a default bean or item file when those ancestors are missing. One lazily built
 * instance is shared through getInstance(), and reset() drops both that instance and BeanLibrary's
 * document cache.
 */
package eu.lordedor.serena.common;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class BeanCache
{
	
	private static final long serialVersionUID = 8202674004351913971L;
	
	/**
	 * Shared instance created by getInstance(); reset() sets it back to null so the next call
	 * builds a new one with fresh path fields.
	 */
	protected static BeanCache instance = null;



	/* ATTRIBUTI DI SISTEMA */
	private List<String> SYSTEM_ATTRIBUTES = Arrays.asList( 
		new String[] { "creation_user", "creation_date", "deletion_user", "deletion_date", "last_modification_user", "last_modification_date", "activation_flag", "deletion_flag", "auth", "ID" }); 
	
	/* Directory contenenti i files bean delle Entita' e Interfacce locali */
	private final String LOCAL_ENTITIES_DIR = ConstantsBaseLibrary.realpath + "/conf/entities";
	/**
	 * Resolves to realpath + "/conf/interfaces"; the interface overloads without a directory or
	 * rvsName look for <instanceName>.xml here.
	 */
	protected final String LOCAL_INTERFACES_DIR = ConstantsBaseLibrary.realpath + "/conf/interfaces";
	/**
	 * Like the entity and interface directories, this field is built per instance, so reset()
	 * recomputes it from realpath.
	 */
	private final String LOCAL_CONTROLLERS_DIR = ConstantsBaseLibrary.realpath + "/conf/controllers";

	/* Files bean per interfacce ed Entita' di default */
	private final String DEFAULT_BEAN_ENTITY_FILE = ConstantsBaseLibrary.realpath + "/conf/system/default_entity_bean.xml";
	/**
	 * Fallback for getEntityParentItem when the given element has no parent or grandparent: the
	 * root element of this file is returned as the item.
	 */
	private final String DEFAULT_ITEM_ENTITY_FILE = ConstantsBaseLibrary.realpath + "/conf/system/default_entity_item.xml";
	/**
	 * Fallback root returned by the getInterfaceBean(Element) overloads when the element's
	 * grandparent cannot be reached.
	 */
	private final String DEFAULT_BEAN_INTERFACE_FILE = ConstantsBaseLibrary.realpath + "/conf/system/default_interface_bean.xml";
	private final String DEFAULT_ITEM_INTERFACE_FILE = ConstantsBaseLibrary.realpath + "/conf/system/default_interface_item.xml";
	/**
	 * Per instance like LOCAL_CONTROLLERS_DIR, so it is rebuilt on reset().
	 */
	private final String DEFAULT_BEAN_CONTROLLER_FILE = ConstantsBaseLibrary.realpath + "/conf/system/default_controller_bean.xml";
	/**
	 * Fallback item root for the getControllerParentItem overloads, used in the same way as the
	 * entity and interface item defaults.
	 */
	private final String DEFAULT_ITEM_CONTROLLER_FILE = ConstantsBaseLibrary.realpath + "/conf/system/default_controller_item.xml";

	/**
	 * Builds the instance on the first call and returns that same object afterwards until reset()
	 * clears it.
	 */
	public static BeanCache getInstance()
	{
		if(instance == null)
			instance = new BeanCache();
		return instance;
	}
	
	/**
	 * Permette di re-inizializzare la BeanLibrary, cioe' di ri-leggere tutti i file bean.
	 */
	public static void reset()
	{
		LogService.getInstance().warn("[BeanCache] has been told to reset its cache");
		// The cache is cleared before the instance is dropped: BeanLibrary.reset() swaps in an
		// empty document map, so every bean file is parsed again on its next lookup, and nulling
		// instance makes getInstance() rebuild the path fields from the current realpath.
		BeanLibrary.reset();
		instance = null;
	}
	


	/**
	 * Exact, case-sensitive match against the ten fixed names in SYSTEM_ATTRIBUTES; for example
	 * "ID" matches but "id" does not, and null gives false.
	 */
	public boolean isSystemAttribute( String itemName )
	{
		return SYSTEM_ATTRIBUTES.contains( itemName );
	}

	/**
	 * The File becomes its path text through string concatenation. BeanLibrary takes the bean name
	 * from the element's grandparent: for <article><fields><title/></fields></article> and element
	 * <title>, it loads entitiesDir/article.xml; if the element, its parent or its grandparent is
	 * null, the root of DEFAULT_BEAN_ENTITY_FILE is returned instead.
	 */
	public Element getEntityBean( File entitiesDir, Element element ) throws DocumentException
	{
		 return BeanLibrary.getBean("" + entitiesDir, element, DEFAULT_BEAN_ENTITY_FILE );
	}

	/**
	 * Same grandparent rule and fallback as the entity variant, with the default interface bean
	 * file.
	 */
	public Element getInterfaceBean( File interfacesDir, Element element ) throws DocumentException
	{
		return BeanLibrary.getBean("" + interfacesDir, element, DEFAULT_BEAN_INTERFACE_FILE );
	}
	
	public Element getControllerBean( File controllersDir, Element element ) throws DocumentException
	{
		return BeanLibrary.getBean( "" + controllersDir, element, DEFAULT_BEAN_CONTROLLER_FILE );
    }

	/**
	 * Loads <dir>/<instanceElement name>.xml and selects the first /bean/attributes/item whose
	 * xml/name child equals itemName; returns null when no item matches.
	 */
	public Element getEntityItem( File entitiesDir, Element instanceElement, String itemName ) throws DocumentException
	{
		return BeanLibrary.getItem( ""+entitiesDir, BeanLibrary.ENTITY_ITEM_XPATH, instanceElement, itemName);

	}
	
	/**
	 * Interface and controller items are matched on a direct name child, not on xml/name as entity
	 * items are.
	 */
	public Element getInterfaceItem( File interfacesDir, Element instanceElement , String nodeItem) throws DocumentException
	{
		return BeanLibrary.getItem( ""+interfacesDir, BeanLibrary.INTERFACE_ITEM_XPATH, instanceElement, nodeItem);

	}
	
	public Element getControllerItem( File controllersDir, Element instanceElement , String nodeItem) throws DocumentException
	{
		return BeanLibrary.getItem( ""+controllersDir, BeanLibrary.CONTROLLER_ITEM_XPATH, instanceElement, nodeItem);

	}

	/**
	 * The bean name is the element's grandparent and the item name is its parent: for element
	 * <value> inside <title> inside <article>, this returns the item "title" from
	 * entitiesDir/article.xml. Missing ancestors give the root of the default entity item file.
	 */
	public Element getEntityParentItem( File entitiesDir, Element element ) throws DocumentException
	{
		return BeanLibrary.getParentItem( ""+entitiesDir, BeanLibrary.ENTITY_ITEM_XPATH, element, DEFAULT_ITEM_ENTITY_FILE );
	}
	
	public Element getInterfaceParentItem( File interfacesDir, Element element ) throws DocumentException
	{
		return BeanLibrary.getParentItem( ""+interfacesDir, BeanLibrary.INTERFACE_ITEM_XPATH, element, DEFAULT_ITEM_INTERFACE_FILE );
	}
	
	public Element getControllerParentItem( File controllersDir, Element element ) throws DocumentException
	{
		return BeanLibrary.getParentItem( ""+controllersDir, BeanLibrary.CONTROLLER_ITEM_XPATH, element, DEFAULT_ITEM_CONTROLLER_FILE );
	}
	
	/**
	 * Overloads without a directory use the local conf folders built at construction from
	 * realpath.
	 */
	public Element getEntityBean( Element element ) throws DocumentException
	{
		 return BeanLibrary.getBean( LOCAL_ENTITIES_DIR, element, DEFAULT_BEAN_ENTITY_FILE );
	}
	
	public Element getInterfaceBean( Element element ) throws DocumentException
	{
		return BeanLibrary.getBean( LOCAL_INTERFACES_DIR, element, DEFAULT_BEAN_INTERFACE_FILE );
	}
	
	public Element getControllerBean( Element element ) throws DocumentException
	{
		return BeanLibrary.getBean( LOCAL_CONTROLLERS_DIR, element, DEFAULT_BEAN_CONTROLLER_FILE );
    }

	/**
	 * Reads <LOCAL_ENTITIES_DIR>/<instanceName>.xml once and then serves the cached Document's
	 * root, so every caller gets the same Element object and changes to it are visible to later
	 * lookups.
	 */
	public Element getEntityBean( String instanceName) throws DocumentException
	{
		 return BeanLibrary.getBean( LOCAL_ENTITIES_DIR, instanceName );
	}
	
	public Element getInterfaceBean( String instanceName ) throws DocumentException
	{
		return BeanLibrary.getBean( LOCAL_INTERFACES_DIR, instanceName );
	}
	
	public Element getControllerBean( String instanceName ) throws DocumentException
	{
		return BeanLibrary.getBean( LOCAL_CONTROLLERS_DIR, instanceName );
    }
		
	public Element getEntityParentItem( Element element ) throws DocumentException
	{
		return BeanLibrary.getParentItem( LOCAL_ENTITIES_DIR, BeanLibrary.ENTITY_ITEM_XPATH, element, DEFAULT_ITEM_ENTITY_FILE );
	}
	
	public Element getEntityItem( Element instanceElement , String itemName) throws DocumentException
	{
		return BeanLibrary.getItem( LOCAL_ENTITIES_DIR, BeanLibrary.ENTITY_ITEM_XPATH, instanceElement, itemName);
	}
	
	/**
	 * BeanLibrary wraps instanceName in a new detached element, so this performs the same lookup
	 * as the Element overload without needing a real instance tree.
	 */
	public Element getEntityItem( String instanceName , String itemName) throws DocumentException
	{
		return BeanLibrary.getItem( LOCAL_ENTITIES_DIR, BeanLibrary.ENTITY_ITEM_XPATH, instanceName, itemName);
	}
		
	public Element getInterfaceParentItem( Element element ) throws DocumentException
	{
		return BeanLibrary.getParentItem( LOCAL_INTERFACES_DIR, BeanLibrary.INTERFACE_ITEM_XPATH, element, DEFAULT_ITEM_INTERFACE_FILE );
	}
	
	public Element getInterfaceItem( Element instanceElement , String itemName) throws DocumentException
	{
		return BeanLibrary.getItem( LOCAL_INTERFACES_DIR, BeanLibrary.INTERFACE_ITEM_XPATH, instanceElement, itemName);
	}
	
	public Element getInterfaceItem( String instanceName , String itemName) throws DocumentException
	{
		return BeanLibrary.getItem( LOCAL_INTERFACES_DIR, BeanLibrary.INTERFACE_ITEM_XPATH, instanceName, itemName);
	}
		
	public Element getControllerParentItem( Element element ) throws DocumentException
	{
		return BeanLibrary.getParentItem( LOCAL_CONTROLLERS_DIR, BeanLibrary.CONTROLLER_ITEM_XPATH, element, DEFAULT_ITEM_CONTROLLER_FILE );
	}
	
	public Element getControllerItem( Element instanceElement , String itemName) throws DocumentException
	{
		return BeanLibrary.getItem( LOCAL_CONTROLLERS_DIR, BeanLibrary.CONTROLLER_ITEM_XPATH, instanceElement, itemName);
	}
	
	public Element getControllerItem( String instanceName , String itemName) throws DocumentException
	{
		return BeanLibrary.getItem( LOCAL_CONTROLLERS_DIR, BeanLibrary.CONTROLLER_ITEM_XPATH, instanceName, itemName);
	}
	
	/**
	 * The bean folder is realpath/conf/remote/<rvsName>/entities, with rvsName inserted into the
	 * path as given.
	 */
	public Element getEntityBean( String rvsName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsEntititesPath( rvsName );
		return BeanLibrary.getBean( beanDir , element, DEFAULT_BEAN_ENTITY_FILE );
	}
	
	/**
	 * A null rvsName switches to the local entities folder through getEntityBean(instanceName).
	 */
	public Element getEntityBean( String rvsName, String instanceName) throws DocumentException
	{
		if(rvsName!= null)
		{
			String beanDir = BeanLibrary.retrieveRvsEntititesPath( rvsName );
			return BeanLibrary.getBean( beanDir, instanceName );
		}
		else
			return getEntityBean(instanceName);
	}

	public Element getInterfaceBean( String rvsName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsInterfacesPath( rvsName );
		return BeanLibrary.getBean( beanDir, element, DEFAULT_BEAN_INTERFACE_FILE );
	}

	/**
	 * As for entities, a null rvsName selects the local interfaces folder.
	 */
	public Element getInterfaceBean( String rvsName, String instanceName) throws DocumentException
	{
		if(rvsName!= null)
		{
			String beanDir = BeanLibrary.retrieveRvsInterfacesPath( rvsName );
			return BeanLibrary.getBean( beanDir, instanceName );
		}
		else
			return getInterfaceBean(instanceName);
	}
	
	public Element getControllerBean( String rvsName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsControllersPath( rvsName );
		return BeanLibrary.getBean( beanDir, element, DEFAULT_BEAN_CONTROLLER_FILE );
	}

	public Element getControllerBean( String rvsName, String instanceName) throws DocumentException
	{
		if(rvsName!= null)
		{
			String beanDir = BeanLibrary.retrieveRvsControllersPath( rvsName );
			return BeanLibrary.getBean( beanDir, instanceName );
		}
		else
			return getControllerBean(instanceName);
	}

	
	/**
	 * Remote variant of the parent-item lookup: same ancestor rule and default entity item file,
	 * under realpath/conf/remote/<rvsName>/entities.
	 */
	public Element getEntityParentItem( String rvsName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsEntititesPath( rvsName );
		return BeanLibrary.getParentItem( beanDir, BeanLibrary.ENTITY_ITEM_XPATH, element, DEFAULT_ITEM_ENTITY_FILE );
	}
	
	public Element getEntityItem( String rvsName , Element instanceElement, String nodeItem) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsEntititesPath( rvsName );
		return BeanLibrary.getItem( beanDir, BeanLibrary.ENTITY_ITEM_XPATH, instanceElement, nodeItem);
	}
	
	public Element getInterfaceParentItem( String rvsName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsInterfacesPath( rvsName );
		return BeanLibrary.getParentItem( beanDir, BeanLibrary.INTERFACE_ITEM_XPATH, element, DEFAULT_ITEM_INTERFACE_FILE );
	}
	
	public Element getInterfaceItem( String rvsName , Element instanceElement, String nodeItem) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsInterfacesPath( rvsName );
		return BeanLibrary.getItem( beanDir, BeanLibrary.INTERFACE_ITEM_XPATH, instanceElement, nodeItem);
	}
	
	public Element getControllerParentItem( String rvsName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsControllersPath( rvsName );
		return BeanLibrary.getParentItem( beanDir, BeanLibrary.CONTROLLER_ITEM_XPATH, element, DEFAULT_ITEM_CONTROLLER_FILE );
	}
	
	public Element getControllerItem( String rvsName , Element instanceElement, String nodeItem) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveRvsControllersPath( rvsName );
		return BeanLibrary.getItem( beanDir, BeanLibrary.CONTROLLER_ITEM_XPATH, instanceElement, nodeItem);
	}
	
	/**
	 * Node-scoped folder: realpath/conf/remote/<rvsName>/<node folder>/entities, where the node
	 * folder is nodeName passed through NodeLibrary.convertNodeUri2FileSystemNodeName.
	 */
	public Element getEntityBean( String rvsName, String nodeName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeEntitiesPath(rvsName, nodeName);
		return BeanLibrary.getBean( beanDir, element, DEFAULT_BEAN_ENTITY_FILE );
	}
	
	public Element getEntityBean( String rvsName, String nodeName, String instanceName) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeEntitiesPath(rvsName, nodeName);
		return BeanLibrary.getBean( beanDir, instanceName );
	}

	public Element getInterfaceBean( String rvsName, String nodeName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeInterfacesPath(rvsName, nodeName);
		return BeanLibrary.getBean( beanDir, element, DEFAULT_BEAN_INTERFACE_FILE );
	}

	public Element getInterfaceBean( String rvsName, String nodeName, String instanceName) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeInterfacesPath(rvsName, nodeName);
		return BeanLibrary.getBean( beanDir, instanceName );
	}
	
	public Element getControllerBean( String rvsName, String nodeName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeControllersPath(rvsName, nodeName);
		return BeanLibrary.getBean( beanDir, element, DEFAULT_BEAN_CONTROLLER_FILE );
	}

	public Element getControllerBean( String rvsName, String nodeName, String instanceName) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeControllersPath(rvsName, nodeName);
		return BeanLibrary.getBean( beanDir, instanceName );
	}
	
	/**
	 * Node-scoped parent-item lookup with the same ancestor rule and default entity item file.
	 */
	public Element getEntityParentItem( String rvsName, String nodeName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeEntitiesPath( rvsName, nodeName);
		return BeanLibrary.getParentItem( beanDir, BeanLibrary.ENTITY_ITEM_XPATH, element, DEFAULT_ITEM_ENTITY_FILE );
	}
	
	public Element getEntityItem( String rvsName, String nodeName, Element instanceElement, String itemName) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeEntitiesPath( rvsName , nodeName );
		return BeanLibrary.getItem( beanDir, BeanLibrary.ENTITY_ITEM_XPATH, instanceElement, itemName);		
	}
	
	public Element getInterfaceParentItem( String rvsName, String nodeName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeInterfacesPath( rvsName, nodeName );
		return BeanLibrary.getParentItem( beanDir, BeanLibrary.INTERFACE_ITEM_XPATH, element, DEFAULT_ITEM_INTERFACE_FILE );
	}
	
	public Element getInterfaceItem( String rvsName, String nodeName, Element instanceElement, String nodeItem) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeInterfacesPath( rvsName , nodeName );
		return BeanLibrary.getItem( beanDir, BeanLibrary.INTERFACE_ITEM_XPATH, instanceElement, nodeItem);
	}
	
	public Element getControllerParentItem( String rvsName, String nodeName, Element element ) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeControllersPath( rvsName, nodeName );
		return BeanLibrary.getParentItem( beanDir, BeanLibrary.CONTROLLER_ITEM_XPATH, element, DEFAULT_ITEM_CONTROLLER_FILE );
	}
	
	public Element getControllerItem( String rvsName, String nodeName, Element instanceElement, String nodeItem) throws DocumentException
	{
		String beanDir = BeanLibrary.retrieveNodeControllersPath( rvsName , nodeName );
		return BeanLibrary.getItem( beanDir, BeanLibrary.CONTROLLER_ITEM_XPATH, instanceElement, nodeItem);
	}
	
	/**
	 * Reports whether a slot of a local entity holds a plain value: false for aggregated slots and
	 * for the type constants compared below, true for any other integer type.
	 */
	public boolean isAGroundSlot( String instanceName, String slotName)
	{
		boolean ret=false;
		try
        {
	        // The item comes from the local entities folder only; a missing file or a missing item
	        // makes a later step throw and ends in the catch.
	        Element item = getEntityItem( instanceName, slotName );
			// The query starts with //, so it searches the whole bean document from its root
			// rather than below item, and takes the type of the first item anywhere whose xml/name
			// equals slotName; a missing type element makes the next line throw.
			Element theType = (Element) item.selectSingleNode("//item[xml/name=\""+ slotName +"\"]/type");
			// A subtype attribute of "aggregated" decides the answer before the type text is read.
			if("aggregated".equals(theType.attributeValue("subtype")))
				return false;
			
			// The type element's text must be an integer; text such as "abc" throws
			// NumberFormatException, which the catch turns into true.
			int tipo = Integer.parseInt(theType.getText());
				// tipi complessi (non ground)
				if( tipo == ConstantsEntityBean.CAMPO_LINKN_1 || tipo == ConstantsEntityBean.CAMPO_LINK1_1 || tipo == ConstantsEntityBean.CAMPO_LINK1_N || 
					tipo == ConstantsEntityBean.CAMPO_LINKM_N || tipo == ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO || tipo == ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO ||
					tipo == ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO || tipo == ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO || tipo == ConstantsEntityBean.CAMPO_LINK1_N_MULTIDOMINIO || 
					tipo == ConstantsEntityBean.CAMPO_DECODIFICAN_M || tipo == ConstantsEntityBean.CAMPO_ATTACHMENT || tipo == ConstantsEntityBean.CAMPO_IMMAGINE ||
					tipo == ConstantsEntityBean.CAMPO_VIDEO || tipo == ConstantsEntityBean.CAMPO_AUDIO)
					ret=false;
				else ret=true;
		}
		catch (Exception e)
        {
			LogService.getInstance().error("[BEAN CACHE->isAGroundSlot] Problemi nel leggere le informazioni dello slot " + slotName + " della classe " + instanceName,e);
			// Any failure, including a missing bean file, a missing item or an unparsable type, is
			// logged and reported as ground (true).
			ret=true;
        }
		return ret;
	}

	

}
