/*
 * Serves the list action for a module's object class. It builds an XML get query for that class
 * from the request, taken from the slash path in "p", from POST form fields, from an active
 * template or from the module's default parameters. It runs that query through
 * ApplicationLibrary.getData and renders the rows into an ActiveTemplate with paging links,
 * sortable column headers and edit links. A new search stores the query in the session under a key
 * made of the module name and "p" (or the class), and a later request carrying "page" reuses that
 * Document, rewriting only its "from" and "to" window. The target list that setTargetAttributes
 * writes to the session is read back by fillTags to pick the columns, and currentPage carries the
 * page from query building to template filling.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.ObjectListComponentCreator;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * currentPage is set while the query is built and read back in fillTags, so both steps must run on
 * the same instance.
 */
public class ListMethod extends ObjectMethod {

	private static final long serialVersionUID = 2395661274414734541L;
	public final static String METHOD_NAME = "list";
	public final static String QS_PAGE = "page";
	/**
	 * Prefix of the session key for the stored list query; getCurrentQuerySessionIdentifier
	 * appends the module name and then "p" or the class name.
	 */
	public final static String SESSION_CURRENT_LIST = "current_list_";
	/**
	 * Prefix of the session key for the comma-separated target attributes; setTargetAttributes
	 * appends module name and class, and fillTags reads the same key.
	 */
	public final static String SESSION_CURRENT_TARGET = "current_target_";
	/**
	 * Parameter name, after ObjectUtils.clearFromPrefix, that turns a POST field into a free-text
	 * search over indexed and description fields.
	 */
	public final static String POST_SEARCH_ALL = "search_all";

	/**
	 * Suffixes on date parameter names: createElementFromParameter turns "birth__FROM" into a
	 * "birth" condition with ">=" and "birth__TO" into one with "<=".
	 */
	public final static String DATE_FROM = "__FROM";
	public final static String DATE_TO = "__TO";

	/**
	 * Template tag that receives the index of this render's condition in the session condition
	 * cache.
	 */
	public final static String XML_QUERY = "XML-QUERY";

	/**
	 * One-based page number, reset to 1 for each new search and taken from "page" when paging
	 * through a stored query.
	 */
	private int currentPage = 0;
	/**
	 * Page count computed in fillTags as the ceiling of result count over page size; the AVANTI
	 * block compares it with currentPage.
	 */
	public int totalPages = 0;

	public ListMethod(DefaultModule parentModule, String [] defaultParameters){
		super(parentModule, defaultParameters);
	}

	/**
	 * Process the publish parameter to change activation flag visibility rule.
	 *
	 * @param request
	 * @param theQuery
	 */

	private void processPublishParameter(HttpServletRequest request, Document theQuery){
		// Only "d=publish" adds the condition, and it expects the query to already hold
		// service/<class>/condition, where an activation_flag child with "0" is added.
		if (request.getParameter("d")!=null && request.getParameter("d").equals("publish")){
        	Element activationFlag = theQuery.getRootElement().element("service").element(currentClass).element("condition").addElement("activation_flag");
        	activationFlag.setText("0");
		}
	}

	/**
	 * Costruisce la query di tipo get in funzione degli attributi del bean di interfaccia
	 * @param request
	 * @return
	 * @throws IndexQueryException
	 */

	protected Document buildQueryGetFromHttpGetOnListAttributes(HttpServletRequest request) throws IndexQueryException {
		// Default-parameter path: the query comes from the module defaults, and the interface bean
		// and session target list are refreshed for the class so fillTags can still find its
		// columns.
		if (amIsupposedToUseDefaultParameters(request)){
		    Document resDoc = buildQueryFromDefaultModuleParameters(request);
		    try {
				this.setInterfaceRoot(this.getInterfaceBean(this.getCurrentClass()));
				this.setTargetAttributes(request);
				return resDoc;
			} catch (DocumentException e) {
				throw new IndexQueryException("[ListMethod] problems with default pars...");
			}
		}

		// "p" is a slash-separated path whose first segment names the class and whose later
		// segments are condition tokens.
		String session = request.getSession().getId();
		String paramsStr = this.getParam(request, "p");

		String [] splittedParamStr = paramsStr.split("/");

		currentClass = splittedParamStr[0];


		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", currentClass);
        currentElement.addAttribute("operation", "select");
        currentElement.addAttribute("target", "?");

        // Only interface items with a "list" child become target attributes, so the query fetches
        // just the columns the list shows.
        List<Element> interface_items = (List) this.getInterfaceRoot().selectNodes(".//item");

        for (Element anItem : interface_items) {
        	if (anItem.element("list") != null)
        		currentElement.addElement(anItem.elementText("name"));
        }

        //Aggiungiamo sempre l'ID
        if (currentElement.element("ID") == null)
        	currentElement.addElement("ID");

        currentElement.addAttribute("target-levels", getQueryDepth());
        //Le sintassi viste finora qui vengono convertite rispetto al parsing standard.
        currentElement = currentElement.addElement("condition");
        Element theAttribute = null;

		// Each token starts with a three-character code, so every token after the class must be at
		// least three characters long, and an "_a_" must come before any "_c_", "_o_" or "_v_".
		// Example: "Book/_a_price/_o_&gt;/_v_10" yields <price operator=">"> holding CDATA "10".
		for (int i=1; i<splittedParamStr.length; i++){
			String attr = splittedParamStr[i];
			String prefix = attr.substring(0, 3);
			String value = attr.substring(3, attr.length());
			// "_c_" nests a new element under the current attribute and makes it the parent for
			// the following "_a_" tokens, so conditions can reach into a linked class.
			if (prefix.equals("_c_")){
				currentElement = theAttribute.addElement(value);
			}
			else if (prefix.equals("_a_")){
				// The XPath "or[value]" finds an "or" that already holds this attribute, so a
				// third value joins the same alternatives.
				Element orNode = ((Element) currentElement.selectSingleNode("or["+value+"]"));
				if (orNode != null){
					theAttribute = orNode.addElement(value);
				}
				else {
					// A repeated "_a_" turns a single condition into an "or": the earlier element
					// is detached and moved into a new "or" beside the new one. Example:
					// "_a_city/_v_Rome/_a_city/_v_Milan" gives
					// <or><city>Rome</city><city>Milan</city></or>.
					Element elToCheck = currentElement.element(value);
					if (elToCheck == null){
						theAttribute = currentElement.addElement(value);
					}
					else {
						orNode = currentElement.addElement("or");
						elToCheck.getParent().remove(elToCheck);
						orNode.add(elToCheck);
						theAttribute = orNode.addElement(value);
					}
				}
			}
			else if (prefix.equals("_o_")){
				// Operators arrive HTML-escaped in the path, so "&lt;" and "&gt;" are turned back
				// into "<" and ">".
				theAttribute.addAttribute("operator", value.replace("&lt;", "<").replace("&gt;", ">"));
			}
			else if (prefix.equals("_O_")){
				theAttribute.addAttribute("operator", value.replace("&lt;", "<").replace("&gt;", ">"));
				// "_O_" acts like "_o_" and also sets on_attributes to "1".
				theAttribute.addAttribute("on_attributes", "1");
			}
			else if (prefix.equals("_v_")){
				// Written as CDATA so characters such as "<" in the value pass through the XML
				// unchanged.
				XmlLibrary.setCDATA(theAttribute, value);
			}
		}

		// Every element shares one Document, so returning it from the innermost element still
		// yields the whole query.
		return currentElement.getDocument();
	}

	/**
	 * Hook for subclasses: returning true makes a first GET request build its query from the list
	 * attributes and the "p" path instead of the superclass builder.
	 */
	protected boolean usesListOptimisation(){ return false; }

	@Override
	protected Document buildQueryGetFromHttpGet(HttpServletRequest request, DefaultTemplate template) throws IndexQueryException {
		if (amIsupposedToUseDefaultParameters(request)){
		    Document resDoc = buildQueryFromDefaultModuleParameters(request);
		    try {
				this.setInterfaceRoot(this.getInterfaceBean(this.getCurrentClass()));
				this.setTargetAttributes(request);
				return resDoc;
			} catch (DocumentException e) {
				throw new IndexQueryException("[ListMethod] problems with default pars...");
			}
		}
		Document theQuery = null;

		setUpCurrentClass(request);

		// Without "page" this is a new search that starts at page 1 and builds and stores a fresh
		// query; with "page" the stored query under the same key is reused, so its filters survive
		// paging.
		if (request.getParameter("page") == null){
			setCurrentPage(1);
			setTargetAttributes(request);
			if (this.usesListOptimisation())
				theQuery = buildQueryGetFromHttpGetOnListAttributes(request);
			else
				theQuery = super.buildQueryGetFromHttpGet(request, template);

			if (request.getParameter("data_source") != null){
				((Element)theQuery.selectSingleNode(".//"+this.getCurrentClass())).addAttribute("data_source", request.getParameter("data_source"));
			}

			processPublishParameter(request, theQuery);
			// The Document stored here is the same object edited below, so the "order-by", "from"
			// and "to" written afterwards are kept in the session too.
			request.getSession().setAttribute(this.getCurrentQuerySessionIdentifier(request), theQuery);
		}
		else {
			// "page" must be a decimal integer; anything else makes the Integer constructor throw
			// NumberFormatException.
			setCurrentPage(new Integer (request.getParameter("page")).intValue());
			theQuery = (Document)request.getSession().getAttribute(getCurrentQuerySessionIdentifier(request));
			if (theQuery == null)
				throw new IndexQueryException("[ListMethod].buildQueryGetFromHttpGet: session expired", "session_expired");
		}
		//Controllo su parametro di ordinamento
		String order = this.getParam(request, "order-by", null);
		// An explicit "order-by" replaces the stored ordering; dom4j's addAttribute overwrites an
		// attribute of the same name, so repeated pages do not pile up values.
		if (order != null){
			((Element)theQuery.selectSingleNode("/serena/service/"+this.getCurrentClass())).addAttribute("order-by", order);
		}

		// Read before from/to are rewritten, so without list_page_dimension the size comes from
		// the stored window.
		int pageDimension = retrievePageDimension(request, this.getInterfaceRoot());
		Element classElem = theQuery.getRootElement().element("service").element(this.getCurrentClass());
		// Page 3 at size 20 gives from=40 and to=60; page 1 gives from=0 and to=20.
		classElem.addAttribute("from", ((getCurrentPage()-1)*pageDimension)+"");
		classElem.addAttribute("to", (getCurrentPage()*pageDimension)+"");
		return theQuery;
	}

	/**
	 * Reperisce dalle richieste i campi da recuperare ed imposta l'oggetto da recuperare con i dati
	 * NOTA: la lista è costruita sui campi che hanno l'elemento list
	 * @param request
	 * @return
	 * @throws IndexQueryException
	 */
	protected String setTargetAttributes(HttpServletRequest request) throws IndexQueryException{
		// Collects the names of interface items with a "list" child and adds "ID" if absent: items
		// name and city give "name,city," then "name,city" then "name,city,ID".
		String parList = "";

        Collection<Element> elementItems = this.getInterfaceRoot().element("attributes").elements("item");

        for (Element anItem: elementItems){
        	if (anItem.element("list") != null)
        		parList = parList + anItem.element("name").getText() + ",";
        }

        // With no list item parList is empty and substring(0, -1) throws, which is logged and
        // rethrown as IndexQueryException.
        try {
	        //Strippiamo l'ultima ","
        	parList = parList.substring(0, parList.length()-1);

        	//se l'ID non è tra i parametri da recuperare
        	if (parList.indexOf("ID") < 0)
        		parList = parList + "," + "ID";
        }
        catch (IndexOutOfBoundsException e) {
        	String  message = "[LIST METHOD] Impossibile leggere i parametri. Controllare che l'interface abbia almeno un attributo list";
        	log.error(message);
        	throw new IndexQueryException(message);
        }

        // Kept per module and class so fillTags, on this and later page requests, knows which
        // columns the query fetched.
        request.getSession().setAttribute(SESSION_CURRENT_TARGET+this.getParentModule().getName()+this.getCurrentClass(), parList);
        return parList;
	}

	private void buildSearchAllFields(Element currentElement, String value) throws IndexQueryException{
		// An empty value adds nothing to the condition.
		if (!value.isEmpty()){
	    	value = value.trim();
	    	Collection<Element> elementItems = this.getInterfaceRoot().element("attributes").elements("item");
	    	boolean atLeastOneFound = false;
	    	String []wordList = new String[1];
	    	// A value starting with a double quote is searched as one phrase with all quotes
	    	// removed; otherwise quotes are dropped and the text split on single spaces, so "red
	    	// car" searches "red" and "car".
	    	if(value.indexOf("\"") == 0) {
	    		wordList[0] = value.replace("\"", "");
			}
			else {
				value = value.replace("\"", "");
				wordList = value.split(" ");
			}
	    	// Each word gets its own "or" with one "like" condition per eligible field; two words
	    	// over fields title and descr give two "or" elements of two children each.
	    	for (String aWord: wordList){
	    		//Per ciascuna word si creano gli or, nei quali ciascun nodo avrà come operatore
	    		//Like e come valore la singola parola
	    		Element or = currentElement.addElement("or");
	    		for (Element anItem: elementItems){
	    			//Se l'item è indicizzato
	    			if ((anItem.element("filter") != null && anItem.element("index")!= null)
	    					||
	    				   anItem.element("description_field") != null){
	    					// An item qualifies when it has both "filter" and "index", or a
	    					// "description_field".
	    					atLeastOneFound = true;
	    					Element newAttribute = or.addElement(anItem.elementText("name"));
	    					newAttribute.setText(aWord);
	    					newAttribute.addAttribute("operator", "like");
	    			}
	    		}
	    	}
	    	// Tested after the loop, so the empty "or" elements are already added when this
	    	// throws.
	    	if (!atLeastOneFound)
	    		throw new IndexQueryException("[ListMethod]->buildSearchAllFields: nessun parametro filtro indicizzato e nessun description-field: impossibile eseguire ricerca search-all");
		}
	}

	/**
	 * Costruisce la query DI GET a partire dalla request avuta in post. I parametri in post ID classe inseriti nella query.
	 */
	@Override
	public Document buildQueryGetFromHttpPost(HttpServletRequest request) throws IndexQueryException{
		if (amIsupposedToUseDefaultParameters(request)){
		    Document resDoc = buildQueryFromDefaultModuleParameters(request);
		    try {
				this.setInterfaceRoot(this.getInterfaceBean(this.getCurrentClass()));
				this.setTargetAttributes(request);
				return resDoc;
			} catch (DocumentException e) {
				throw new IndexQueryException("[ListMethod] problems with default pars...");
			}
		}
		String session = request.getSession().getId();

		setUpCurrentClass(request);

		//Costruisce il documento base di richiesta
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", getCurrentClass());
        currentElement.addAttribute("operation", "select");
        currentElement.addAttribute("target", "?");

        //Imposta il vettore di target
		String parList = this.setTargetAttributes(request);

        // Each target attribute, "ID" included, becomes an empty child of the class element.
        String []targetList = parList.split(",");
        for (String attr: targetList){
        	currentElement.addElement(attr);
        }

        currentElement.addAttribute("target-levels", getQueryDepth());

        if (request.getParameter("data_source") != null){
			currentElement.addAttribute("data_source", request.getParameter("data_source"));
		}

    	// operators maps interface names to their "filter-operator"; types maps each entity
    	// xml/name to its entity item, which createElementFromParameter needs to choose the
    	// condition shape.
    	Hashtable <String, String> operators = new Hashtable<String, String>();
        Hashtable <String, Element> types = new Hashtable<String, Element>();

        try {

        	String order = this.getParam(request, "order-by", null);

        	// Without an "order-by" parameter the entity's order_by element gives the default; an
        	// empty value adds no order-by attribute.
        	if (order== null){
        		Element orderBy = this.getEntityBean(getCurrentClass()).element("order_by");
        		if (orderBy != null)
        			order = orderBy.getText();
        	}
        	if (order != null && !order.isEmpty())
        		currentElement.addAttribute("order-by", order);

	        // A DocumentException from these bean lookups is ignored, so operators, types and
	        // ordering may be left partly filled.
	        Element attributes = this.getInterfaceBean(getCurrentClass()).element("attributes");
	        Collection <Element> items = attributes.elements();

	        for (Element anItem:items){
	        	if (anItem.element("filter-operator")!=null)
	        		operators.put(anItem.elementText("name"), anItem.elementText("filter-operator"));
	        }

	        attributes = this.getEntityBean(getCurrentClass()).element("attributes");
	        items = attributes.elements();

	        for (Element anItem:items){
	        	types.put(anItem.element("xml").elementText("name"), anItem);
	        }

        } catch (DocumentException e) {
        }

        // Only "fetch_from" sets "from"; without it the class element has no "from".
        if (request.getParameter("fetch_from")!=null) {
        	currentElement.addAttribute("from", request.getParameter("fetch_from"));
        }

        // "to" comes from list_page_dimension, else fetch_to, else the PAGE_DIMENSION setting with
        // "20" as default.
        if (request.getParameter("list_page_dimension")!=null){
            currentElement.addAttribute("to", request.getParameter("list_page_dimension"));
        }
        else if (request.getParameter("fetch_to")!=null){
            currentElement.addAttribute("to", request.getParameter("fetch_to"));
        }
        else {
        	currentElement.addAttribute("to", ApplicationConfiguration.GetInstance().getParametro("PAGE_DIMENSION", "20"));
        }

        //Effettua il parsing della richiesta e costruisce la query
		currentElement = currentElement.addElement("condition");

		Enumeration params = request.getParameterNames();

		// Only parameters accepted by ObjectUtils.isSearchAttribute become conditions; their
		// prefix is removed to get the attribute name.
		while (params.hasMoreElements()){
			String aParam = params.nextElement().toString();
			if (ObjectUtils.isSearchAttribute(aParam)){
				String theParam = ObjectUtils.clearFromPrefix(aParam);
				//SE CI FOSSE IL PARAMETRO SEARCH ALL
				if (theParam.equals(POST_SEARCH_ALL)){
					this.buildSearchAllFields(currentElement, request.getParameter(aParam));
				}
				else {
					//trattasi di un parametro da usare nella condition
					String [] paramValues = request.getParameterValues(aParam);
					Element fatherElement = currentElement;
					// Several values for one parameter become alternatives under one "or"; a
					// single value goes straight under the condition.
					if (paramValues.length > 1){
						fatherElement = currentElement.addElement("or");
					}
					else{
						fatherElement = currentElement;
					}
					// Empty values are skipped, which also keeps createElementFromParameter from
					// getting an empty string.
					for (String paramValue: paramValues){
						if (!paramValue.isEmpty())
							fatherElement.add(this.createElementFromParameter(theParam, paramValue, operators, types));
					}
				}
			}
		}

		Document theQuery = currentElement.getDocument();
		processPublishParameter(request, theQuery);
		// Stored under the session key so later "page" requests reuse this query, and the page is
		// reset to 1 for the new search.
		request.getSession().setAttribute(getCurrentQuerySessionIdentifier(request), theQuery);
		setCurrentPage(1);
		// The session holds this same Document, so whatever processQueryStringConditions changes
		// in the condition is stored as well.
		processQueryStringConditions(request, XSerenaLibrary.selectConditionElement(XSerenaLibrary.selectFirstDataClass(theQuery), false));

		return theQuery;
	}


	/**
	 * Costruisce la query DI GET a partire dalla request avuta in post. I parametri in post ID classe inseriti nella query.
	 */
	@Override
	protected Document buildQueryGetFromHttpPost(HttpServletRequest request, DefaultTemplate template) throws IndexQueryException{

		// Here the interface root and session target list are set before the default-parameter
		// check, so both paths see them.
		try {
			interfaceRoot = this.getInterfaceBean(this.getCurrentClass());
			this.setTargetAttributes(request);
		} catch (DocumentException e) {
			throw new IndexQueryException("[ListMethod] problems with default pars...");
		}

		if (amIsupposedToUseDefaultParameters(request)){
			Document resDoc = buildQueryFromDefaultModuleParameters(request);
		    return resDoc;
		}

		setUpCurrentClass(request);

		//Costruisce il documento base di richiesta: è la richiesta correntemente usata con template.
		Document queryData = QueryFactory.createQueryGet(template);

		//Selezioniamo l'elemento che "collima" la richiesta
		Element currentElement = (Element)queryData.getRootElement().selectSingleNode("//"+getCurrentClass());

        if (request.getParameter("data_source") != null)
			currentElement.addAttribute("data_source", request.getParameter("data_source"));


    	Hashtable <String, String> operators = new Hashtable<String, String>();
        Hashtable <String, Element> types = new Hashtable<String, Element>();

        try {

        	String order = this.getParam(request, "order-by", null);

        	if (order== null){
        		Element orderBy = this.getEntityBean(getCurrentClass()).element("order_by");
        		if (orderBy != null)
        			order = orderBy.getText();
        	}
        	if (order != null && !order.isEmpty())
        		currentElement.addAttribute("order-by", order);

	        Element attributes = this.getInterfaceBean(getCurrentClass()).element("attributes");
	        Collection <Element> items = attributes.elements();

	        for (Element anItem:items){
	        	if (anItem.element("filter-operator")!=null)
	        		operators.put(anItem.elementText("name"), anItem.elementText("filter-operator"));
	        }

	        attributes = this.getEntityBean(getCurrentClass()).element("attributes");
	        items = attributes.elements();

	        for (Element anItem:items){
	        	types.put(anItem.element("xml").elementText("name"), anItem);
	        }

        } catch (DocumentException e) {
        }

        // Computed before the new query is stored, so without list_page_dimension the size comes
        // from the from/to of a query already stored under this key, otherwise from the
        // superclass.
        int pageDimension = this.retrievePageDimension(request, interfaceRoot);

        // "from" defaults to "0", so a new search starts at the first row.
        if (request.getParameter("fetch_from")!=null) {
        	currentElement.addAttribute("from", request.getParameter("fetch_from"));
        } else {
        	currentElement.addAttribute("from", "0");
        }

        // Both list_page_dimension and the fallback use the computed size; only fetch_to on its
        // own sets "to" directly.
        if (request.getParameter("list_page_dimension")!=null){
            currentElement.addAttribute("to", new Integer (pageDimension).toString());
        }
        else if (request.getParameter("fetch_to")!=null){
            currentElement.addAttribute("to", request.getParameter("fetch_to"));
        }
        else {
            currentElement.addAttribute("to", new Integer (pageDimension).toString());
        }
        //Effettua il parsing della richiesta e costruisce la query
		currentElement = currentElement.addElement("condition");

		Enumeration params = request.getParameterNames();

		while (params.hasMoreElements()){
			String aParam = params.nextElement().toString();
			if (ObjectUtils.isSearchAttribute(aParam)){
				String theParam = ObjectUtils.clearFromPrefix(aParam);
				//SE CI FOSSE IL PARAMETRO SEARCH ALL
				if (theParam.equals(POST_SEARCH_ALL)){
					this.buildSearchAllFields(currentElement, request.getParameter(aParam));
				}
				else {
					//trattasi di un parametro ID usare nella condition
					String [] paramValues = request.getParameterValues(aParam);
					Element fatherElement = currentElement;
					if (paramValues.length > 1){
						// Several values are combined under "or" only when a parameter named after
						// the attribute plus "type" equals "or", as "citytype=or"; otherwise they
						// go under "and".
						String andOr = request.getParameter(theParam+"type");
						if (andOr!= null && andOr.equals("or"))
							fatherElement = currentElement.addElement("or");
						else
							fatherElement = currentElement.addElement("and");
					}
					else{
						fatherElement = currentElement;
					}
					for (String paramValue: paramValues){
						if (!paramValue.isEmpty())
							fatherElement.add(this.createElementFromParameter(theParam, paramValue, operators, types));
					}
				}
			}
		}

		Document theQuery = currentElement.getDocument();
		processPublishParameter(request, theQuery);
		request.getSession().setAttribute(getCurrentQuerySessionIdentifier(request), theQuery);
		setCurrentPage(1);
		processQueryStringConditions(request, XSerenaLibrary.selectConditionElement(XSerenaLibrary.selectFirstDataClass(theQuery), false));
		return theQuery;
	}

	/**
	 * Builds one condition for a POST field: the entity attribute type picks the shape, and the
	 * result may be a plain element, an "or" of variants, or a path into linked classes with the
	 * value at the leaf.
	 */
	private Element createElementFromParameter(String paramName, String paramValue, Hashtable<String, String> operators, Hashtable <String, Element> types) throws IndexQueryException{
		Element ret = null;

		//Verifichiamo se abbiamo un parametro derivante da campi Date
		if (paramName.contains(DATE_FROM)){
			// The suffix is found with contains but cut from the end, so it must end the name:
			// "birth__FROM" gives "birth".
			String pureParam = paramName.substring(0, paramName.length() - DATE_FROM.length());
			ret = DocumentHelper.createElement(pureParam);
			ret.addAttribute("operator", ">=");
			ret.setText(paramValue);
		}
		else if (paramName.contains(DATE_TO)){
			String pureParam = paramName.substring(0, paramName.length() - DATE_TO.length());
			ret = DocumentHelper.createElement(pureParam);
			ret.addAttribute("operator", "<=");
			ret.setText(paramValue);
		}
		else {
			ret = DocumentHelper.createElement(paramName);
			Element currentElement = ret;
			// The field must exist in both the entity bean (types) and the interface bean; the
			// entity type picks the branch.
			Element entityItemElement = types.get(paramName);
			Element interfaceItem = (Element)interfaceRoot.selectSingleNode("//item[name='"+paramName+"']");
			/* se il campo ha attributi filtro anzichè operare sul campo operiamo sull'attributo filtro */
			String []codomainFilterAttributes = (String [])null;
			String codomainFilterAttributeOperator = null;
			// filter_attribute lists attributes of the linked class to match instead of its ID,
			// with one optional operator for all.
			if (interfaceItem.element("filter_attribute")!=null)  {
				codomainFilterAttributes = interfaceItem.element("filter_attribute").getText().split(",");
				codomainFilterAttributeOperator = interfaceItem.element("filter_attribute").attributeValue("operator");
			}

			// The entity item's "type" text must parse as an integer.
			switch (new Integer (entityItemElement.elementText("type")).intValue()){
				// No break: a checkbox turns "on" into "1" and then falls into the string
				// handling.
				case ConstantsEntityBean.CAMPO_CHECK:
					//se e' un check box, trattiamo il valore "on" come il valore 1
					if (paramValue.equals("on"))
						paramValue = "1";
				case ConstantsEntityBean.CAMPO_ENC_STRING:
					// The element is renamed "or" and gets four variants of the value: "rOMA"
					// gives "rOMA", "roma", "ROMA" and "Roma".
					currentElement.setName("or");
					Element leafAttribute = currentElement.addElement(paramName);
					leafAttribute.setText(paramValue);
					//Al primo giro costruiamo tutte le varianti del valore su un elemento or in serie
					leafAttribute = currentElement.addElement(paramName);
					leafAttribute.setText(paramValue.toLowerCase());
					leafAttribute = currentElement.addElement(paramName);
					leafAttribute.setText(paramValue.toUpperCase());
					leafAttribute = currentElement.addElement(paramName);
					leafAttribute.setText
						(paramValue.substring(0,1).toUpperCase() +
						 paramValue.substring(1, paramValue.length()).toLowerCase());

					// null marks the value as already placed, so the final setText is skipped.
					paramValue = null;
					break;
				case ConstantsEntityBean.CAMPO_LINKN_1:
				case ConstantsEntityBean.CAMPO_LINK1_1:
				case ConstantsEntityBean.CAMPO_LINK1_N:
				case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
				case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
				case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
					// Link types nest the linked class under the attribute, and without filter
					// attributes the value lands in its ID: author to class Person with 7 gives
					// <author><Person><ID>7</ID></Person></author>.
					currentElement = currentElement.addElement(entityItemElement.element("xml").elementText("class"));
					if (codomainFilterAttributes == null)
						currentElement = currentElement.addElement("ID");
					else {
						// Two or more filter attributes are wrapped in an "or" so any may match;
						// each leaf gets the value and the optional operator.
						if (codomainFilterAttributes.length > 1)
							currentElement = currentElement.addElement("or");
						for (String aFilterAttribute:codomainFilterAttributes) {
							leafAttribute = currentElement.addElement(aFilterAttribute);
							if (codomainFilterAttributeOperator != null)
								leafAttribute.addAttribute("operator", codomainFilterAttributeOperator);
							leafAttribute.setText(paramValue);
						}
						paramValue = null;
					}

					break;
				case ConstantsEntityBean.CAMPO_LINKM_N:
				case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
					// Many-to-many links nest the linked class and then its codomain_to element,
					// which receives the value.
					currentElement = currentElement.addElement(entityItemElement.element("xml").elementText("class"));
					currentElement = currentElement.addElement(entityItemElement.elementText("codomain_to"));
					break;
				case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
					// Decode N-M nests the class and then the xml target element, which receives
					// the value.
					currentElement = currentElement.addElement(entityItemElement.element("xml").elementText("class"));
					currentElement = currentElement.addElement(entityItemElement.element("xml").elementText("target"));
					break;
				case ConstantsEntityBean.CAMPO_QUERY_DEF_LINK:
					try {
						// For query-defined links the item's xml holds a query whose first child
						// names the class that owns the target attributes, with the current class
						// nested somewhere inside.
						Element xml = (Element)this.getEntityBean(getCurrentClass()).selectSingleNode("//item/xml[name='" + paramName + "']");
						//le entità_className sono target della query
						List <Element> targetAttribs = xml.elements("target");
						//recuperiamo la query, e l'elemento condition si trova alla prima posizione
						Element xquery = xml.element("query");
						Element theCondition = (Element)xquery.elements().get(0);
						String targetClassName = theCondition.getName();
						// Each path is rebuilt by walking from the current class's node up to the
						// target class, adding for each ancestor either the linking attribute name
						// from getDirectSlot or the class name.
						Element mySelf = (Element)xquery.selectSingleNode("//" + getCurrentClass());
						// ret is replaced, so the result is an "or" of one path per target
						// attribute, each ending in that attribute with the value.
						ret = DocumentHelper.createElement("or");
						for (Element anAttr : targetAttribs){
							String lastClass = this.getCurrentClass();
							Element myDad = mySelf.getParent();
							String myName = this.getDirectSlot(myDad.getName(), lastClass);
							if (myName ==  null)
								lastClass = myDad.getName();
							Element tmp = ret.addElement(myName);

							while (!myDad.getName().equals(targetClassName)){
								myDad = myDad.getParent();
								// "condition" elements in the query definition are skipped, as
								// they are not steps of the attribute path.
								if (!myDad.getName().equals("condition")){
									myName = this.getDirectSlot(myDad.getName(), lastClass);
									if (myName == null){
										lastClass = myDad.getName();
										tmp = tmp.addElement(lastClass);
									}
									else {
										tmp = tmp.addElement(myName);
									}
								}
							}
							tmp = tmp.addElement(anAttr.getText());
							tmp.setText(paramValue);
						}
						paramValue = null;
					}
					catch (Exception e){
						// Any failure while walking the definition, a missing node included, is
						// reported as a badly defined query link.
						throw new IndexQueryException("ListMethod->createElementFromParameter: tipo 22 query def mal definito");
					}
					break;
				// Distributed fields get no operator; the value is set on the element as is.
				case ConstantsEntityBean.CAMPO_DISTRIBUITO:
					break;

				default:
					// Other types use the interface "filter-operator" when present, otherwise
					// "like".
					if (operators.containsKey(paramName))
						currentElement.addAttribute("operator", operators.get(paramName).toString());
					else
						currentElement.addAttribute("operator", "like");
			}
			if (paramValue!=null)
				currentElement.setText(paramValue);
		}
		return ret;
	}

	/**
	 * Returns null when getEntityBean can load aSlot as an entity; otherwise treats aSlot as a
	 * slot and returns the xml/name of aClass's item whose xml target equals aSlot.
	 */
	private String getDirectSlot(String aSlot, String aClass) throws DocumentException{
		Element theEntity = null;
		Element theXml = null;
		try {
			theEntity = this.getEntityBean(aSlot);
		}
		catch (Exception e){
			theEntity = this.getEntityBean(aClass);
			theXml = (Element)theEntity.selectSingleNode("//item/xml[target='"+ aSlot +"']");
			return theXml.elementText("name");
		}
		return null;
	}

	public ComponentCreator createComponentCreator(String doParam){
		return new ObjectListComponentCreator(this.getParentModule().getDefaultName(), this.getParentModule().getName(), this.getName(), this.getCurrentClass(), doParam);
	}

	protected PageComposer createPageComposer(ComponentCreator cCreator) throws SerenaException{
		return new PageComposer(cCreator);
	}

	/**
	 * Overridable hook; by default it fetches through callPersistenceGet.
	 */
	protected Document getResult(HttpServletRequest request, ObjectQuery oq, ActiveTemplate template) throws IndexQueryException, DataManagerException, PermissionException{
		return this.callPersistenceGet(request, oq, template);
	}

	/**
	 * Builds the query with the inherited buildQueryGet, records its XML and class in oq so
	 * doMethod can later read its conditions, then fetches the data.
	 */
	protected Document callPersistenceGet(HttpServletRequest request, ObjectQuery oq, DefaultTemplate template) throws IndexQueryException, DataManagerException, PermissionException{
		Document query = this.buildQueryGet(request, template);
		oq.setQuery(query.asXML());
		oq.setMyClass(getCurrentClass());
		Document ret = ApplicationLibrary.getData(query, request);
		return ret;
	}

	/**
	 * Indica se l'attributo dell'entità è di un tipo sul quale
	 * è consentito l'ordinamento della lista.
	 */

	protected boolean appearsInSortList(String attr){
		// True only when an entity attribute named attr has one of the listed types; if the entity
		// bean cannot be read the error is logged and false returned.
		boolean res = false;
		Element entityBean = null;
		try {
			entityBean = this.getEntityBean(getCurrentClass());
		} catch (DocumentException e) {
			LogService.getInstance().error("[LIST METHOD] Impossibile leggere l'entity bean di "+getCurrentClass(), e);
		}
		if (entityBean != null){
			Collection<Element> entityItems = entityBean.element("attributes").elements();
			for (Element entityAttr : entityItems){
				if (entityAttr.elementText("name").equals(attr)){
					switch (new Integer (entityAttr.elementText("type")).intValue()){
						case ConstantsEntityBean.CAMPO_STRINGA:
						case ConstantsEntityBean.CAMPO_NUMERICO:
						case ConstantsEntityBean.CAMPO_DATA:
						case ConstantsEntityBean.CAMPO_LINKN_1:
						case ConstantsEntityBean.CAMPO_LINK1_1:
						case ConstantsEntityBean.CAMPO_TESTO:
						case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
						case ConstantsEntityBean.CAMPO_EMAIL:
						case ConstantsEntityBean.CAMPO_HTTP:
						case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
						case ConstantsEntityBean.CAMPO_IMPORTO:
						case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
						case ConstantsEntityBean.CAMPO_DATA_ORA:
							res = true;
						default:
							break;
					}
				}
			}
			return res;
		}
		else
			return res;
	}

	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String result = "";
		// IndexQueryException and PermissionException leave as they are, DocumentException,
		// TemplateException and DataManagerException are wrapped in SerenaException, and a
		// PageComposerException goes to handlePageComposerException.
		try {
			// The class is set before the interface root and query, since the builders and
			// fillTags read both.
			this.setUpCurrentClass(request);
			PageComposer composer = this.createPageComposer(this.createComponentCreator(request.getParameter("d")));
			//aggiorna il bean di interfaccia
			this.setInterfaceRoot(this.getInterfaceBean(getCurrentClass()));
			ObjectQuery oq = new ObjectQuery();
			// The template chosen by ObjectUtils.getTemplateToUse is also the one getResult builds
			// the query from.
			ActiveTemplate template =
				this.createActiveTemplate(this.retrieveDefaultTemplateContext(), this.retrieveTemplateContext(), ObjectUtils.getTemplateToUse(request, this.getCurrentClass()));
			Document dataResult = this.getResult(request, oq, template);
			Element data =  ApplicationLibrary.prepareDataForPresentation(dataResult);
			// Each flat condition of the query fills a "POSTPARAM_<name>" tag, so the template can
			// show the values searched.
			Map<String, String> conds = oq.getFlatConditions();
			for (String key:conds.keySet()) {
				template.replaceTag("POSTPARAM_"+key, conds.get(key));
			}
			template.removePostParams();
			this.fillTags(request, template, data, this.getInterfaceRoot(), oq.getQueryConditionAsXml());
			// Subclasses can change the template here, before it is published.
			this.customiseList(template, request, response, oq.getQuery(), dataResult);
			template.publish();
			result = composer.applyTemplate(template, data, request);
			result = result.replace("@QUERY_DESC@", this.retrieveQueryDesc(oq));
		}catch(DocumentException e){
			LogService.getInstance().error("[LIST_METHOD] Document Exception", e);
			throw new SerenaException("[LIST_METHOD] Document Exception",e);
		}catch(IndexQueryException e){
			LogService.getInstance().error("[ListMethod] Problemi con la query"+e.getMessage());
			throw e;
		}catch(TemplateException e){
			throw new SerenaException("[LIST_METHOD] Problemi con i template",e);
		}catch (PageComposerException e){
			result = handlePageComposerException(e, request, response);
		} catch (PermissionException e) {
			throw e;
		}catch (DataManagerException e){
			throw new SerenaException("[LIST_METHOD] Problemi con il DataManager",e);
		}
		return result;
	}

	protected void fillTags(HttpServletRequest request, ActiveTemplate template, Element data, Element interfaceRoot, String queryCondition){
		// guardo lo stato del parsing
		// guardo quanti elementi ho
		String [] messages = new String[] {"", ""};
        // messages[0] receives a message and messages[1] the result count, which must be an
        // integer string; the returned code picks the result block at the end.
        int res = ConstantsXSerena.getXserenaRequestResult(data, messages, this.getCurrentClass());
        int resDim = new Integer(messages[1]).intValue();
        int pageDimension = this.retrievePageDimension(request, interfaceRoot);

        // Ceiling division: 45 rows at 20 per page give 2 full pages plus 5, so 3 pages; 40 rows
        // give 2 and 0 rows give 0.
        this.totalPages = (resDim%pageDimension==0) ? (resDim/pageDimension) : (resDim/pageDimension+1);

		// Pages are shown as "page/total", such as "2/3" for the current one and "3/3" for the
		// next.
		template.replaceTag("PAGINA_CORRENTE", new Integer(this.getCurrentPage()).toString()+"/"+new Integer(totalPages).toString());
		template.replaceTag("PAGINA_SUCCESSIVA", new Integer(this.getCurrentPage()+1).toString()+"/"+new Integer(totalPages).toString());
		template.replaceTag("NUMERO_ELEMENTI", new Integer(resDim).toString());

		String pparam="";
		try {
			// Without "p" the class name is used as the list path in the links.
			pparam = getParam(request,"p");
		} catch (IndexQueryException e) {
			pparam=this.getCurrentClass();
		}
		// URL-encoded so slashes and spaces in the path stay one query value: "Book/_a_x" becomes
		// "Book%2F_a_x".
		pparam = encodeQueryValue(pparam);

		// "&amp;" separates parameters because the links are written into markup; this one jumps
		// to page totalPages.
		String hreflast = this.BASE_LIST_LINK(request.getParameter("q"))+"&amp;"+"p"+"="+
							pparam+"&amp;"+"page"+
							"="+this.totalPages+"".toString();

		String hreflist =this.BASE_LIST_LINK(request.getParameter("q"))+"&amp;"+"p"+"="+
							pparam+"&amp;"+"page"+
							"="+new Integer(this.getCurrentPage()+1).toString();
		String title4pages = "";
		// The title is HTML-escaped for the TITLE tag but URL-encoded for the paging links, which
		// carry it on to later pages.
		if (request.getParameter("title")!=null){
			template.replaceTag("TITLE", escapeHtml(request.getParameter("title")));
			title4pages = "&amp;title="+encodeQueryValue(request.getParameter("title"));
		}
		else {
			template.replaceTag("TITLE", getTemplateTitle(interfaceRoot));
		}

		String templateName = null;
		String aternativeDataSource = "";
		// Data source and template name "t" ride along on every paging link, so later pages use
		// the same source and template.
		if (request.getParameter("data_source")!=null){
			aternativeDataSource = "&amp;data_source=" + encodeQueryValue(request.getParameter("data_source"));
		}
		try { templateName = this.getParam(request, "t"); } catch (IndexQueryException e) { }
		if (templateName != null){
			templateName = encodeQueryValue(templateName);
			hreflast = hreflast+ "&amp;t=" + templateName;
			hreflist = hreflist+ "&amp;t=" + templateName;
		}
		template.replaceTag("HREF_LIST_LAST", hreflast+title4pages+aternativeDataSource);
		template.replaceTag("HREF_LIST", hreflist+title4pages+aternativeDataSource);
		// First and back links exist only from page 2 on.
		if (this.getCurrentPage() > 1){
			template.replaceTag("PAGINA_PRECEDENTE", new Integer(this.getCurrentPage()-1).toString()+"/"+new Integer(totalPages).toString());
			String hreflistfirst =this.BASE_LIST_LINK(request.getParameter("q"))+"&amp;"+"p"+"="+
								pparam+"&amp;"+"page"+
								"="+1+"".toString();
			String hreflistback =this.BASE_LIST_LINK(request.getParameter("q"))+"&amp;"+"p"+"="+
								pparam+"&amp;"+"page"+
								"="+new Integer(this.getCurrentPage()-1).toString();

			if (templateName != null){
				hreflistfirst = hreflistfirst + "&amp;t=" + templateName;
				hreflistback = hreflistback+ "&amp;t=" + templateName;
			}
			template.replaceTag("HREF_LIST_FIRST", hreflistfirst+title4pages+aternativeDataSource);
			template.replaceTag("HREF_LIST_BACK", hreflistback+title4pages+aternativeDataSource);
		}

		User currentUser = ApplicationLibrary.retrieveCurrentUser(request);
		// Edit links and the EDIT block are published only when the current user has write access
		// to the class.
		if (new PermissionsHandler(currentUser).classWriteAccessCheck(data, this.getCurrentClass())) {
			// elemento link per action modifica
			this.processLink2Edit(template, request);
			template.replaceTagInBlock("CLASS", "EDIT", this.getCurrentClass());
			// impostiamo il tag della classe come modificabile
			template.publishBlock("EDIT");
		}

		// mettiamo la classe come tag nel template
		template.replaceTag("CLASS", this.getCurrentClass());

		/* cache last condition */
		String id = this.cacheLastConditionId(request, queryCondition);
		template.replaceTag(XML_QUERY, id);

		/* fine caching */

		String parList = request.getSession().getAttribute(SESSION_CURRENT_TARGET+this.getParentModule().getName()+this.getCurrentClass()).toString();
		// parList comes from the key setTargetAttributes wrote; it must be in the session for this
		// module and class.
		Collection <Element> items = interfaceRoot.element("attributes").elements();

		String orderQuery = retrieveOrderQuery(request);
        String header = "";

        // An interface attribute becomes a column when its name occurs in parList and it has a
        // "list" label; a down arrow marks ascending and an up arrow other ordering, only on the
        // column whose name starts the ordering.
        for (Element attr:items){

            //Se è contenuto tra i target
            if ((parList.indexOf(attr.elementText("name"))>-1) && (attr.elementText("list")!=null)){
        		/* gestione delle righe tramite template, quindi esterna al Controller */
            	String sel = "";

            	//Se l'ordinamento curr è quello di cui parliamo
            	if (orderQuery.startsWith(attr.elementText("name"))){
            		//Se abbiamo ordinamento ASC scriviamo la freccia verso il basso
            		if (orderQuery.contains("ASC"))
            			sel = "&#8595;";
            		else
            			sel = "&#8593;";
            	}

            	// The HEADER block is a row template filled per column and inserted before the
            	// block itself.
            	String rowTpl = template.getBlockContent("HEADER");
	            String asc = "ASC";

		        // The link asks for the opposite direction: DESC when the current ordering
		        // contains "ASC", otherwise ASC.
		        if (orderQuery.contains(asc))
		        	asc = "DESC";

                String href = "";
                // Instance-valued attributes get no sort link; others link to the same page with
                // "order-by=<name>%20<direction>".
                if (!this.isAnInstanceAttr(this.getCurrentClass(), attr.elementText("name"))){
                	href = this.BASE_LIST_LINK(request.getParameter("q"))+"&amp;"+"p"+"="+
                		pparam;
                	if (templateName != null)
                		href = href + "&amp;t=" + templateName;

                	href = href +
                			"&amp;page="+new Integer(this.getCurrentPage()).toString()+
                			"&amp;" + "order-by" + "=" + attr.elementText("name") + "%20"+asc;
                }

                // A linked label needs both a link and a sortable type from appearsInSortList;
                // otherwise the plain label is used.
                if(!href.equals("") && appearsInSortList(attr.elementText("name")))
                	header = "<a title=\"ordina su attributo "+attr.elementText("list")+"\" href=\""+href+"\">"+attr.elementText("list")+" "+sel+"</a>";
                else
                	header = attr.elementText("list");

                // Three placeholders are filled: the whole header markup, the label with its
                // arrow, and the bare link.
                rowTpl = rowTpl.replace("@HEAD_LABEL@", header);
                rowTpl = rowTpl.replace("@HEADER_LABEL@", attr.elementText("list")+ " "+sel);
                rowTpl = rowTpl.replace("@HEADER_HREF@", href);
                template.insertBeforeBlock(rowTpl, "HEADER");
            }
        }

		//Gestione della paginazione
		if (this.totalPages <= this.getCurrentPage()) {
			// AVANTI is removed on the last page or beyond, and INDIETRO is shown only from page
			// 2.
			template.deleteBlock("AVANTI");
		}
		else{
			template.publishBlock("AVANTI");
		}
		if (this.getCurrentPage()>1) {
			template.publishBlock("INDIETRO");
		}
		else {
			template.deleteBlock("INDIETRO");
		}
		//ERRORE -1: SET VUOTO, 0: ERRORE
		if (res==0){
            // Tags are stripped from the error message before it goes into RESULT_ERROR.
            String errorMessage = ApplicationLibrary.stripTags(messages[0]);
			template.replaceTagInBlock ("ERROR_MESSAGE", "RESULT_ERROR", errorMessage);
			template.publishBlock("RESULT_ERROR");
		}
		else if (res==-1){
			template.publishBlock("RESULT_EMPTY");
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text){
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()){
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Every Java platform must support UTF-8, so the catch only wraps a checked exception; spaces
	 * come out as "+".
	 */
	private static String encodeQueryValue(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends the condition to a Vector kept in the session as LAST_QUERY_LIST_CACHE and returns
	 * its index as text: the first render gives "0", the third "2".
	 */
	private String cacheLastConditionId(HttpServletRequest request, String condition){
		Vector<String> condition_chache = (Vector<String>)request.getSession().getAttribute("LAST_QUERY_LIST_CACHE");
	    if (condition_chache == null){
	    	condition_chache = new Vector<String>();
	    	request.getSession().setAttribute("LAST_QUERY_LIST_CACHE", condition_chache);
	    }
	    int next_index = condition_chache.size();
	    condition_chache.add(condition);

	    return (new Integer(next_index).toString());
	}

	/**
	 * Imposta nel template i link per la modifica delle istanze della lista.
	 * @param template template da valorizzare
	 * @param request HttpServletRequest corrente
	 */

	private void processLink2Edit(ActiveTemplate template, HttpServletRequest request){
		// The edit method may be "module/method": "admin/complex_detail" gives module "admin" and
		// method "complex_detail"; without a slash the parent module is used.
		String editMethod = this.retrieveEditMethod();

		String moduleName = null;
		int slashIndex = editMethod.indexOf("/");
		if (slashIndex < 0) {
			moduleName =  this.getParentModule().getName();
		}else {
			moduleName =  editMethod.substring(0, slashIndex);
			editMethod = editMethod.substring(slashIndex+1);
		}

		String pParam = request.getParameter("p");
		if (pParam != null){
			int filterAttr = pParam.indexOf("_a_");
			if (filterAttr > -1){
				pParam = "p=" + pParam.substring(0, filterAttr-1) + "&amp;" + "a" +"=" + pParam.substring(filterAttr, pParam.length());
			}
			else {
				pParam = "p=" + pParam;
			}
		}

		// A method containing "complex_detail" gets a complex-detail link for the resolved module;
		// others get a plain detail edit link for the current class.
		if (editMethod.contains("complex"+ "_detail")){
			template.replaceTag("HREF_DETAIL_EDIT",this.createComplexDetailEditLink(request, moduleName));
		}
		else
			template.replaceTag("HREF_DETAIL_EDIT",EditLibrary.createDetaiEditlLink(request, this.currentClass, null));
		// The EDIT block always gets the complex-detail link built from the request alone.
		template.replaceTagInBlock("HREF_COMPLEX_DETAIL_EDIT", "EDIT",createComplexDetailEditLink(request));
	}

	/**
	 * Torna vero se l'attributo indicato della classe ha come valori
	 * istanze di altre classi.
	 * @param cls Nome Classe
	 * @param attr Nomeo attributo Classe
	 * @return ritorna true se il tipo dell'attributo è di selezione di istanze
	 */

	public boolean isAnInstanceAttr(String cls, String attr){
		boolean ret = false;
		try{
		  Element bean = getEntityBean(cls);
		  // The entity item is found by xml/name; link types and attachments count as instance
		  // attributes.
		  Element beanItem = (Element) bean.selectSingleNode("//item[xml/name=\""+attr+"\"]");
		  int type = ComponentLibrary.getIntParam("type", beanItem);
		  switch(type){
			case ConstantsEntityBean.CAMPO_LINKN_1:
			case ConstantsEntityBean.CAMPO_LINK1_1:
			case ConstantsEntityBean.CAMPO_LINK1_N:
			case ConstantsEntityBean.CAMPO_LINKM_N:
			case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
			case ConstantsEntityBean.CAMPO_ATTACHMENT:
				//trattasi di componenti di selezione
				ret = true;
		 	 	break;
			default:
		  	  break;
		  }

		}
		catch (Exception e){
			// Any failure, such as an unknown attribute, is printed and treated as not an instance
			// attribute.
			e.printStackTrace();
		}
		return ret;
	}

	protected String retrieveOrderQuery(HttpServletRequest request){
		//L'ordinamento della query in sessione prevale; in sua assenza
		//si usa il parametro order-by della richiesta.
		String order = "";
		String orderQuery = "";
		order =	this.getParam(request, "order-by", "");
		// The stored query's order-by wins, the request's "order-by" is used only when that
		// attribute is absent, and with no stored query the result is "".
		Document theQuery = (Document)request.getSession().getAttribute(getCurrentQuerySessionIdentifier(request));
		if (theQuery != null){
			orderQuery = ((Element) theQuery.selectSingleNode("/serena/service/"+this.getCurrentClass())).attributeValue("order-by");
			if (orderQuery == null) orderQuery = order;
		}
		return orderQuery;
	}

	protected String retrieveQueryDesc(ObjectQuery oq){
		return oq.conditionsAsString();
	}

	protected ActiveTemplate createActiveTemplate(String defaultContext, String context, String className) throws TemplateException{
		return new ActiveTemplate(TemplateFactory.getTemplate(defaultContext, context, className));
	}

	/**
	 * Read from the BeanCache singleton; protected so subclasses can look beans up elsewhere.
	 */
	protected Element getEntityBean(String instanceName) throws DocumentException{
		return BeanCache.getInstance().getEntityBean(instanceName);
	}

	protected Element getInterfaceBean(String instanceName) throws DocumentException{
		return BeanCache.getInstance().getInterfaceBean(instanceName);
	}

	/**
	 * By default wraps and throws; an override may instead return markup, which doMethod uses as
	 * its result.
	 */
	protected String handlePageComposerException(PageComposerException e, HttpServletRequest request, HttpServletResponse response) throws SerenaException{
		throw new SerenaException("[LIST_METHOD] Errore nel Page Composer", e);
	}

	/**
	 * By default ignores query and data and calls the three-argument hook, which does nothing.
	 */
	protected void customiseList(ActiveTemplate template, HttpServletRequest request, HttpServletResponse response, Document query, Document data){
		this.customiseList(template, request, response);
	}

	protected void customiseList(ActiveTemplate template, HttpServletRequest request, HttpServletResponse response){

	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	protected void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	@Override
	protected int retrievePageDimension(HttpServletRequest request, Element interfaceRoot){
		try{
			// Without list_page_dimension the size is the stored query's "to" minus "from":
			// from=40, to=60 gives 20. Any exception, such as no stored query or a missing
			// attribute, falls back to the superclass.
			if(this.getParam(request, "list_page_dimension", null)==null){
				Document theQuery = (Document)request.getSession().getAttribute(getCurrentQuerySessionIdentifier(request));
				Element classElem = theQuery.getRootElement().element("service").element(this.getCurrentClass());
				return (new Integer (classElem.attributeValue("to")).intValue() - new Integer (classElem.attributeValue("from")).intValue());
			}else{
				return super.retrievePageDimension(request, interfaceRoot);
			}
		}catch(Exception e){
			return super.retrievePageDimension(request, interfaceRoot);
		}
	}

	protected String getCurrentQuerySessionIdentifier(HttpServletRequest request){
		// Module "catalog" with p "Book/_a_city/_v_Rome" gives
		// "current_list_catalogBook/_a_city/_v_Rome", so each filtered list keeps its own stored
		// query; without "p" the class name is used.
		String candidateP = request.getParameter("p");
		if (candidateP != null)
			return SESSION_CURRENT_LIST+this.getParentModule().getName() + candidateP;
		else
			return SESSION_CURRENT_LIST+this.getParentModule().getName() + this.getCurrentClass();
	}
}
