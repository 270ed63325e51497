/*
 * Builds the HTML option list for a select that links a record to one instance of a codomain
 * class. getOptions first asks isAutoRecursive whether that class refers to itself through both a
 * parent attribute and a children attribute. If it does not, the flat query from getXmlRequest
 * runs through ApplicationLibrary.getData and each returned instance becomes one option. If it
 * does, getXmlTreeRoots2Request fetches the root instances with their children, and composeSelect
 * walks them depth-first with indentation. In both modes the label joins the fields marked
 * description_field in the interface bean, the value is the ID, and ids in the selected list get
 * selected="selected".
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.CostantiArchitettura;
import eu.lordedor.serena.persistence.PersistenceConfiguration;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ObjectLinkN_1Component extends ObjectComponent {	
	public static final String COMPONENT_NAME = "linkN-1";
	protected static final String LABEL = "@LABEL@";
	protected static final String NAME = "@NAME@";	
	protected static final String OPTIONS = "@OPTIONS@";
	
	protected static final String SELECTED = "selected=\"selected\"";
	protected static final String CODOMAIN_INSTANCE_ID_PARAM = "@CODOMAIN_INSTANCE_ID@";
	protected static final String SELECTED_PARAM = "@SELECTED@";
	protected static final String PRESENTATION_PARAM = "@PRESENTATION@";
	/**
	 * Each option has all its placeholders filled before the next one is appended; getOptions and
	 * composeSelect rely on this because they run replace over the whole string built so far.
	 */
	protected static final String OPTION_TAG_SKELETON = "<option value=\"@CODOMAIN_INSTANCE_ID@\" @SELECTED@>@PRESENTATION@</option>";

	protected static final String PopupNewInstanceBlock = "NEW_POPUP";
	protected static final String POPUP_DIMENSIONS = "@DIMENSIONS@";
	
	/**
	 * Names of the two self-referencing attributes: father is the link to the parent, and sons is
	 * the 1-N list of children.
	 */
	public class FatherAndSons{
		public String father = null;
		public String sons = null;
	};
	
	public ObjectLinkN_1Component(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	public ObjectLinkN_1Component(String moduleName, String componentsPath,Element data, String id, 
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}
	
	@Override
	public String getContent() {
		// Produces no markup itself; callers get the option lists from getOptions.
		return "";
	}
	
	/**
	 * Scans the entity bean's attributes of theClass for those whose xml/class is theClass itself:
	 * a "1-N" relationship sets sons, any other relationship sets father, and a later match
	 * overwrites an earlier one. It returns null unless both were found, so a class with a parent
	 * link but no children list is not treated as a tree.
	 */
	public FatherAndSons isAutoRecursive(String theClass) throws SerenaException{
		FatherAndSons fs = new FatherAndSons();		
		try {
			Element classXml = BeanCache.getInstance().getEntityBean(theClass);
			List<Element> attributes = classXml.element("attributes").elements();			
			for (Element anItem : attributes){
				// An item missing its xml element or its relationship throws here and is skipped
				// silently, so it simply does not count.
				try {
					Element xml = anItem.element("xml");					
					if ( xml.element("class")!=null && xml.elementText("class").equals(theClass)){
						if (xml.elementText("relationship").equals("1-N"))
							fs.sons = xml.elementText("name");						
						else
							fs.father = xml.elementText("name");
					}
				}catch(Exception e){
				}
			}
		} catch (Exception e) {
			// Failing to read the bean, for example when the attributes element is missing,
			// becomes a SerenaException; getOptions catches it, logs it and returns an empty list.
			throw new SerenaException("Errore in isAutoRecursive()");
		}
		if (fs.sons==null || fs.father==null)
			return null;
		return fs;
	}
	
	/**
	 * Overload for one selected id. A null selectedVal matches no option, because every option
	 * value is a non-null string.
	 */
	public String getOptions(String codomainClass, String selectedVal) {
		ArrayList<String> selectedVals = new ArrayList<String>(); 
		selectedVals.add(selectedVal);
		return getOptions(codomainClass, selectedVals);
	}
	
	/**
	 * On any exception, the error is logged with the class name and the options appended up to
	 * that point are returned.
	 */
	public String getOptions(String codomainClass, ArrayList<String> selectedVals) {
		String options = ""; //l'elenco delle opzioni che verrà restiuito
		//nel caso in cui la select sia di per sè autoricorsiva (es. prodotto_padre in prodotto)
		// procedo in modalità albero 
		try{ 
			FatherAndSons fs = isAutoRecursive(codomainClass);
			if (fs != null){
				return getOptionsAsTree(codomainClass, selectedVals, fs);
			}

        	//ottengo una select di tutti i dati del campo della classe di coominio
        	Document xmlRequest = getXmlRequest(codomainClass);
        	Document xmlResponse = ApplicationLibrary.getData(xmlRequest, getRequest());
  
        	String optionTpl = OPTION_TAG_SKELETON;
	        Element xmlResponseRootElement = xmlResponse.getRootElement();
	        List<Element> nodes = null;
	        //ottengo un elenco di Element, uno per ogni istanza della classe di codominio
	        try{
        		// Only the text before the first blank of order_by becomes dom4j's sort XPath, so
        		// "surname DESC" sorts by surname and the second word plays no part. An empty or
        		// missing order_by, or an error here, keeps document order.
        		String orderBy = BeanCache.getInstance().getEntityBean(codomainClass).elementText("order_by");
	        	if (orderBy !=null && !orderBy.equals("")){
	        		int firstBlank = orderBy.indexOf(" ");
	        		if (firstBlank>-1)
		        		orderBy = orderBy.substring(0,firstBlank);
	        		nodes = (List) xmlResponseRootElement.selectNodes("//"+codomainClass,orderBy);
	        	}else
	        		nodes = (List) xmlResponseRootElement.selectNodes("//"+codomainClass);	        	
	        } catch(Exception e){
	        	nodes = (List) xmlResponseRootElement.selectNodes("//"+codomainClass);
	        }
	        for (Element anInstance : nodes){
				String presentation = ""; //l'etichetta della singola opzione
				String idVal = ""; //il id (chiave primaria) dell'istanza di codominio, da usare come value della option
				String attrName;
				//scorro tutti i nodi dell'istanza di classe di codominio
				//costituisce la string 'presentation' concatenando gli attributi descrittivi
				//e restituisce la chiave primaria 
				int size = anInstance.nodeCount();
				for (int i=0; i< size ; i++){
					Node siblingNode = anInstance.node(i);
					if(!(siblingNode instanceof Element))
					{
						continue;
					}
					attrName = siblingNode.getName();
					//il ID e' un attributo SPECIALE
					if (attrName.equals("ID"))
						idVal = siblingNode.getText();
					//calcolo la stringa 'label' concatenando il contenuto dei campi descrittivi
					presentation = addAttrInPresentation(presentation,anInstance, attrName,siblingNode.getText()) ;
				}
				//appendo un option tag per ogni istanza di classeCodominio
				options += optionTpl.replace(PRESENTATION_PARAM, escapeHtml(presentation));
				//uso value="IDVAL", usando idVal come ulteriore valore
				options = options.replace(CODOMAIN_INSTANCE_ID_PARAM,escapeHtml(idVal));
				
				//ok uso il selected
				if(selectedVals.contains(idVal))
					options = options.replace(SELECTED_PARAM,SELECTED);
				else
					options = options.replace(SELECTED_PARAM,"");//tolgo il param
			}
		} catch(Exception e){
			LogService.getInstance().error("ObjectN-1Component cannot get decoding for "+codomainClass);
		}
		return options;
	}
	
	/**
	 * Roots are read from the service/<codomainClass> elements of the response. Each root is
	 * expanded from level -1, so roots get no indentation. Errors are logged and the options built
	 * so far are returned.
	 */
	public String getOptionsAsTree(String codomainClass, ArrayList<String> selectedVal, FatherAndSons fs){
		StringBuffer options = new StringBuffer(); 
		try{
        	String optionTpl = OPTION_TAG_SKELETON;
        	//ottengo le radici dell'albero della classe di codominio, con i figli annidati
        	Document xmlRequest = getXmlTreeRoots2Request(codomainClass, fs.father, fs.sons);
        	Document xmlResponse = ApplicationLibrary.getData(xmlRequest, getRequest());
        	Element xmlResponseRootElement = xmlResponse.getRootElement();
	        List<Element> elements = xmlResponseRootElement.element("service").elements(codomainClass);
	        for (Element aRoot : elements){
	        	options.append(composeSelect("ID", -1, codomainClass, aRoot, fs.sons, optionTpl, selectedVal));		 
	        }	         
		} catch(Exception e) {
			LogService.getInstance().error("ObjectN-1Component cannot get decoding for "+codomainClass,e);
		}
		return options.toString();
	}

	
	/**
	 * Returns the option for anInstance followed by the options of its whole subtree; children are
	 * the codomainClass elements inside the childrenAttr element. Each call adds one level, and
	 * each level adds "----": a root "Food" at level 0 has none, its child "Fruit" shows
	 * "----Fruit", and a grandchild gets "--------".
	 */
	public String composeSelect (String valueAttr, int level, String codomainClass, Element anInstance, String childrenAttr, String optionTpl, ArrayList<String> selectedVal){
		level = level+1;
		String options = "";
		String presentation = ""; //l'etichetta della singola opzione
		String idVal = ""; //il id (chiave primaria) dell'istanza di codominio, da usare come value della option
		String attrName;
		//scorro tutti i nodi dell'istanza di classe di codominio
		//costituisce la string 'presentation' concatenando gli attributi descrittivi
		//e restituisce la chiave primaria
		int size = anInstance.nodeCount();
		for (int i=0; i< size ; i++){
			Node siblingNode = anInstance.node(i);
			if(!(siblingNode instanceof Element))
			{
				continue;
			}
			attrName = siblingNode.getName();
			//il ID e' un attributo SPECIALE
			if (attrName.equals(valueAttr))
				idVal = siblingNode.getText();
			else if (attrName.equals(childrenAttr)){
				// Child options are built during the scan, before this instance's own tag, and are
				// kept in options until the tag is prepended.
				List<Element> children = ((Element)siblingNode).elements(codomainClass);
				for (Element aChild : children){
					options += composeSelect (valueAttr, level, codomainClass, aChild, childrenAttr, optionTpl, selectedVal);
				}
			}
			//calcolo la stringa 'label' concatenando il contenuto dei campi descrittivi
			presentation = addAttrInPresentation(presentation,anInstance, attrName,siblingNode.getText()) ;
		}
		String indentation = "";
		for (int j=0; j<level; j++)
			indentation += "----";
		//appendo un option tag per ogni istanza di classeCodominio
		options = optionTpl.replace(PRESENTATION_PARAM, indentation+escapeHtml(presentation)) + options;
		//uso value="IDVAL", usando idVal come ulteriore valore
		options = options.replace(CODOMAIN_INSTANCE_ID_PARAM,escapeHtml(idVal));
		//ok uso il selected
		if(selectedVal.contains(idVal))
			options = options.replace(SELECTED_PARAM,SELECTED);
		else
			options = options.replace(SELECTED_PARAM,"");//tolgo il param
		return options;
	}
	
	/**
	 * The ampersand is replaced first so later entities are not double-escaped; null yields "".
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	//aggiunge al dirtyPresentation il nodeValue SOLO SE a quel node e' associato l'item segnalato
	//come description (nell'interface bean)
	private String addAttrInPresentation(String dirtyPresentation, Element instanceName, String attrName, String attrValue){
		String ret = dirtyPresentation;
		try {
			// A null interface item or a missing description_field throws NullPointerException
			// below; that case counts as "not a description field".
			Element interfaceItem = BeanCache.getInstance().getInterfaceItem(instanceName, attrName);
			boolean isDescriptionField = false;
			try {
				isDescriptionField = interfaceItem.elementText("description_field").equals("1");
			}
			catch (NullPointerException e) {
				//non sono riuscito a leggere il description_field
			}
			if (isDescriptionField) {
				// Each description value is followed by a space, so "Rome" and "RM" give "Rome RM
				// " with a trailing blank.
				ret = ret + attrValue +" ";
			}
		} catch (DocumentException e) {
			// If the bean cannot be read, the error is logged and the label is returned unchanged.
			LogService.getInstance().error("[OBJECT LINK N-! COMPONENT->addAttrInPresentation] Problemi durante la lettura dell'Interface Bean di "+instanceName, e);
		}
		return ret;
	}
	
	/**
	 * Conpone la query di ottenimento dei dati
	 * @param codomainClass
	 */
	public Document getXmlRequest(String codomainClass) throws DocumentException{
		// The request element comes from the header helper with session "fake" and service "get".
		// target-levels is 0 here, while the tree query uses 5.
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("fake","get", codomainClass);
		currentElement.addAttribute("operation","select");
		currentElement.addAttribute("target","?");
		currentElement.addAttribute("target-levels","0");	
		
		Element interfaceAttributes = BeanCache.getInstance().getInterfaceBean(codomainClass).element("attributes");
		Collection<Element> itemElements = interfaceAttributes.elements("item");
        for (Element itemElement : itemElements){
        	// Each item whose description_field is "1" adds an empty element naming that
        	// attribute, so only those fields plus ID are requested.
        	if(itemElement.element("description_field")!=null && itemElement.elementText("description_field").equals("1")){
        		String descriptionAttr = itemElement.elementText("name") ;
        		currentElement.addElement(descriptionAttr);
        	}
        }
		// ID is always requested because it becomes the value of each option.
		currentElement.addElement("ID");//useful for a robust 1-link-n composition
		return currentElement.getDocument();		
	}
	
	/**
	 * Conpone la query di ottenimento delle radici dell'albero
	 * @param codomainClass
	 * @param fatherAttr
	 */
	@Deprecated
	public Document getXmlTreeRootsRequest(String codomainClass, String fatherAttr) throws PageComposerException{
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("fake","get", codomainClass);
		currentElement.addAttribute("operation","select");
		currentElement.addAttribute("target","?");
		currentElement.addAttribute("target-levels","0");
		
		// The condition asks for fatherAttr "is NULL", which restricts the result to instances
		// without a parent, i.e. the roots. Only ID is requested.
		Element cond = currentElement.addElement("condition");
		cond = cond.addElement(fatherAttr);
		cond.addAttribute("operator","is");
		cond.addText("NULL");
		
		currentElement.addElement("ID");//useful for a robust 1-link-n composition
		return currentElement.getDocument();		
	}

	public Document getXmlTreeRoots2Request(String codomainClass, String fatherAttr, String sonsAttr) throws PageComposerException{
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("fake","get", codomainClass);
		currentElement.addAttribute("operation","select");
		currentElement.addAttribute("target","?");
		// Unlike the flat query, target-levels is 5 and the sonsAttr element is requested
		// alongside ID and the description fields. composeSelect then looks for children nested as
		// sonsAttr/codomainClass elements.
		currentElement.addAttribute("target-levels","5");
		
		Element cond = currentElement.addElement("condition");
		cond = cond.addElement(fatherAttr);
		cond.addAttribute("operator","is");
		cond.addText("NULL");
		
		currentElement.addElement("ID");//useful for a robust 1-link-n composition
		currentElement.addElement(sonsAttr);
		Element interfaceAttributes;
		try {
			interfaceAttributes = BeanCache.getInstance().getInterfaceBean(codomainClass).element("attributes");
		} catch (DocumentException e) {
			// Read errors are rewrapped so that getOptionsAsTree's catch logs them.
			throw new PageComposerException("[ObjectLinkN_1Component]-> something wend wrong in fetching hierarchy...");
		}
		Collection<Element> itemElements = interfaceAttributes.elements("item");
        for (Element itemElement : itemElements){
        	if(itemElement.element("description_field")!=null && itemElement.elementText("description_field").equals("1")){
        		String descriptionAttr = itemElement.elementText("name") ;
        		currentElement.addElement(descriptionAttr);
        	}
        }		
		return currentElement.getDocument();		
	}
	
	@Deprecated
	public Document getXmlTreeLoadTreeForRootRequest(String codomainClass, String id, String sonsAttr) throws DocumentException{
		// Query text that selects one instance by ID, with its description fields and a chain of
		// nested children blocks.
		String q = 
				"<serena>"+
				"\t<session>fake</session>"+
				"\t<service name=\"get\">"+
				"\t\t<@CLASS@ operation=\"select\" target=\"?\" >"+
				"\t\t\t<condition><ID>@ID@</ID></condition>"+
				"\t\t\t<ID/>"+
				"\t\t\t@DESCR_ATTRS@"+
				"\t\t\t@CHILDREN@"+
				"\t\t</@CLASS@>"+
				"\t</service>"+
				"</serena>";
		String child = 
				"<@CHILDREN_ATTR@>"+
				"\t<@CLASS@ operation=\"select\" target=\"?\">"+
				"\t\t<ID/>"+
				"\t\t@DESCR_ATTRS@"+
				"\t\t@CHILDREN@"+
				"\t</@CLASS@>"+
				"</@CHILDREN_ATTR@>";
		String descrAttrsTpl = "<@ATTR@ />";
		String descrAttrs = "";
		Element interfaceAttributes = BeanCache.getInstance().getInterfaceBean(codomainClass).element("attributes");
		Collection<Element> itemElements = interfaceAttributes.elements("item");
        for (Element itemElement : itemElements){
        	if(itemElement.element("description_field")!=null && itemElement.elementText("description_field").equals("1"))
        		descrAttrs += descrAttrsTpl.replace("@ATTR@", itemElement.elementText("name")) ;
        }	
        q= q.replace("@CLASS@", codomainClass);
        q= q.replace("@ID@", id);
        q= q.replace("@DESCR_ATTRS@", descrAttrs);
        child = child.replace("@CLASS@", codomainClass);
        child = child.replace("@ID@", id);
        child = child.replace("@CHILDREN_ATTR@", sonsAttr);
        child = child.replace("@DESCR_ATTRS@", descrAttrs);
        // Nesting depth comes from the ONTHOLOGY_MAX_DEPTH parameter and is 4 when it is missing
        // or not numeric.
        int depth=4;
        try{
        	depth = Integer.parseInt(PersistenceConfiguration.GetInstance().getParametro(CostantiArchitettura.ONTHOLOGY_MAX_DEPTH));
        } catch (Exception e){
        	depth=4;
        }
        String children = child;
        // Each pass replaces the single @CHILDREN@ marker with another child block, so after depth
        // passes the chain is depth+1 blocks deep (5 with the default 4). The last marker is then
        // removed.
        for (int i=0; i<depth; i++){
        	children = children.replace("@CHILDREN@", child);
        }
        children = children.replace("@CHILDREN@","");	        
        q= q.replace("@CHILDREN@", children);	
        Document ret = null;
        // A parse failure is swallowed, and null is returned.
        try {
			ret = DocumentHelper.parseText(q);
		} catch (DocumentException e) {
		}
		return ret;
	}

}
