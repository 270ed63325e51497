package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class ObjectMethod extends DefaultMethod {
	private static final long serialVersionUID = -3941450221356356037L;
	
	//--- CONFIGURAZIONI STANDARD  ----------------------------------
	// post standard
	public static final String STD_POST_SAVE = "post_save";
	public static final String STD_POST_SAVE_NEW = "post_save_new";
	public static final String STD_POST_SAVE_AS_NEW = "post_save_as_new";
	public static final String STD_POST_DELETE = "post_delete";
	public static final String STD_POST_SEARCH = "post_search";
	public static final String STD_POST_CLASS = "class";
	public static final String STD_POST_INSTANCE = "instance";
	public static final String STD_FETCH_FROM = "fetch_from";
	public static final String STD_FETCH_TO = "fetch_to";
	public static final String STD_DATA_SOURCE = "data_source";
	public static final String STD_TITLE = "title";
	// da usare al posto del post save quando l'azione devo essere imposta e non richiesta dall'utente (tipicamente con azioni di default)
	public static final String FORCED_POST_SAVE = "forced_post_save";
	
	//--- LABEL STANDARD ---------------------------------------
	// standard labels
	public static final String TPL_TITLE = "TITLE";
	public static final String TPL_QUERY_DESC = "QUERY_DESC";
	public static final String TPL_ACTION = "ACTION";
	public static final String TPL_CLASS = "CLASS";
	public static final String TPL_INSTANCE = "INSTANCE";
	public static final String TPL_POST_SAVE = "POST_SAVE";
	public static final String TPL_REDIRECT = "REDIRECT"; 
	// standard labels: hrefs
	// LABEL-->ROUTING
	public static final String TPL_HREF_DETAIL = "HREF_DETAIL";
	public static final String TPL_HREF_DETAIL_EDIT = "HREF_DETAIL_EDIT";
	public static final String TPL_HREF_COMPLEX_DETAIL_EDIT = "HREF_COMPLEX_DETAIL_EDIT";
	public static final String TPL_HREF_COMPLEX_DETAIL = "HREF_COMPLEX_DETAIL";
	public static final String TPL_HREF_COMPLEX_COPY = "HREF_COMPLEX_COPY";
	public static final String TPL_HREF_FILTER = "HREF_FILTER";
	public static final String TPL_HREF_NEW = "HREF_NEW";
	public static final String TPL_HREF_LIST = "HREF_LIST";
	public static final String TPL_HREF_UNDELETE = "HREF_UNDELETE";
	public static final String TPL_HREF_REPLACE_OLD = "HREF_REPLACE_OLD";
	public static final String TPL_HREF_LIST_FIRST = "HREF_LIST_FIRST";
	public static final String TPL_HREF_LIST_BACK = "HREF_LIST_BACK";
	public static final String TPL_HREF_LIST_LAST = "HREF_LIST_LAST";
	public static final String TPL_HREF = "HREF";
	
	// standard labels: blocks
	public static final String TPL_HREF_MAP = "HREF_MAP";
	public static final String TPL_HREF_GRAPH = "HREF_GRAPH";
	public static final String TPL_SUCCESS_BLOCK = "RESULT_SUCCESS";
	public static final String TPL_ERROR_BLOCK = "RESULT_ERROR";
	public static final String TPL_EMPTY_BLOCK = "RESULT_EMPTY";
	public static final String TPL_ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String TPL_EDIT_BLOCK = "EDIT";
	public static final String TPL_PUBLISH_BLOCK = "PUBLISH";
	public static final String TPL_MODULE_LINK = "MODULE";
	public static final String TPL_RELATION_BUTTON_BLOCK = "RELATION_BUTTON";
	// map labels (for use in Serena presentation tag)
	public static final String TPL_MAP = "MAP"; // tag map
	public static final String TPL_MAP_BLOCK = "MAP"; // block MAP
	// back
	public static final String TPL_BACK = "BACK";
	public static final String BACK_DEFAULT = "javascript:history.back();";
	
	// xpath per gli item dell'interface bean
	private static final String ITEM_METHOD_PARAM = "@PARAM@";
	private static final String ITEM_XPATH = "/bean/attributes/item[@PARAM@]/name";
	
	//--- QUERY STRING --------------------------------------
	// ROUTING-------> LABEL
	public static String BASE_DETAIL_EDIT_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];  
			return "?q="+module+"/detail_edit";
		} catch (Exception e) {
			return "?q=object/detail_edit";
		}
	}
	public static String BASE_DETAIL_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];  
			return "?q="+module+"/detail";
		} catch (Exception e) {
			return "?q=object/detail";
		}
	}
	public static String BASE_FILTER_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];  
			return "?q="+module+"/filter";
		} catch (Exception e) {
			return "?q=object/filter";
		}
	}
	public static String BASE_LIST_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];
			return "?q="+module+"/list";
		} catch (Exception e) {
			return "?q=object/list";
		} 
	}
	public static String BASE_RELATION_EDIT_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];  
			return "?q="+module+"/relation_edit";
		} catch (Exception e) {
			return "?q=object/relation_edit";
		}
	}
	public static String BASE_COMPLEX_DETAIL_EDIT_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];  
			return "?q="+module+"/complex_detail_edit";
		} catch (Exception e) {
			return "?q=object/complex_detail_edit";
		}
	}
	public static String BASE_COMPLEX_DETAIL_LINK(String qParam) { 
		try {
			String module = qParam.split("/")[0];  
			return "?q="+module+"/complex_detail";
		} catch (Exception e) {
			return "?q=object/complex_detail";
		}
	}
	
	public final static String BASE_MAP_LINK = "?q=map/map";
	public final static String BASE_GRAPH_LINK = "Attachment?q=svgimage/svg";
	
	//---- STANDARD QUERIES --------------------------
	
	private static final String DELETE_DECODE_TABLE_ROWS_SKELETON = 
			"<serena>" + 
			"  <session>@SESSION@</session>" +
			"  <service name=\"set\">" +
			"    <_system_decode_pair operation=\"delete\">" +
			"      <condition>" +
			"        @CONDITION@" +
			"      </condition>" + 
			"    </_system_decode_pair>" + 
			"  </service>" +
			"</serena>";
	
	//---- GENERIC -----------------------------------
	
	protected static LogService log;
	protected String currentClass;
	protected int pageDimension;
	protected Element interfaceRoot;
	
	protected class ModuleParameter {
		public String parName;
		public String parValue;
		public String parSymbol;
	}
	
	public ObjectMethod (DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule,defaultParameters);
		log = LogService.getInstance();
		try {
			this.setPageDimension(new Integer(ApplicationConfiguration.GetInstance().getParametro("PAGE_DIMENSION")));
		} catch (SerenaException e) {
			this.setPageDimension(20);
			LogService.getInstance().warn("[OBJECT METHOD] Cannot read PAGE_DIMENSION from config file");
		} 
	}
	
	
	protected String getEstimatedModule(HttpServletRequest request) {
		String ret = null;
		try {
			String myQS = request.getParameter("q");
			ret = myQS.split("/")[0];
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	
	protected String post2Value (String value) {
		String ret = value;
		if (value.equals("on")) // checkbox
			ret = "1";
		//TODO: valutare se mettere qui tutte le conversioni necessarie
		return ret;
	}

	//---- SECTION: PARSING DOCUMENT QUERIES METHODS ---------------------------------------
	
	// ritorna il primo valore del parametro _p_ della query string
	// usato per recuperare la classe corrente
	public String retrieveCurrentClassFromP_Parameter (HttpServletRequest request) throws IndexQueryException {
		String pQsPar = getParam(request, "p");
		// estraggo l'id
		return pQsPar.split("/")[0];		
	}
	
	protected void processDecoN_M(String aParam,Element currentElement, HttpServletRequest request, Element entityNode) {
		String clearParam = ObjectUtils.clearFromPrefix(aParam);
		Element aNewAttribute = currentElement.addElement(clearParam);
		aNewAttribute =  aNewAttribute.addElement("_system_decode");
		String decodeClass = entityNode.elementText("decode_class");
		aNewAttribute.addAttribute("operation", "delete");
		for (String aVal: request.getParameterValues(aParam)) { // si suppone sempre almeno un valore
			if (!aVal.equals("")) {
				aNewAttribute = currentElement.addElement(clearParam);
				aNewAttribute =  aNewAttribute.addElement("_system_decode");
				aNewAttribute.addAttribute("operation", "insert");
				// gestione decode value
				Element aDeco = aNewAttribute.addElement("sd_value");
				XmlLibrary.setCDATA(aDeco, post2Value(aVal));
				// gestione decode class
				aDeco = aNewAttribute.addElement("sd_class");
				XmlLibrary.setCDATA(aDeco, decodeClass);
			}
		}
	}
	
	protected void processLinkN_M(String aParam,Element currentElement, HttpServletRequest request, Element entityNode) {
		String clearParam = ObjectUtils.clearFromPrefix(aParam);
		String codomailClass = entityNode.element("xml").elementText("class");
		// cancello eventuali link precedenti
		Element aNewAttribute = currentElement.addElement(clearParam);
		aNewAttribute = aNewAttribute.addElement(codomailClass);
		aNewAttribute.addAttribute("operation", "delete");
		for (String aVal: request.getParameterValues(aParam)) { // si suppone sempre almeno un valore (vuoto)
			if (!aVal.equals("")) {
				aNewAttribute = currentElement.addElement(clearParam);
				aNewAttribute =  aNewAttribute.addElement(codomailClass);
				aNewAttribute.addAttribute("operation", "insert");
				Element aDeco = aNewAttribute.addElement(entityNode.elementText("codomain_to"));
				XmlLibrary.setCDATA(aDeco, post2Value(aVal));
			}
		}
	}	
	
	protected Document buildQueryUpdateFromHttpPost(HttpServletRequest request) throws IndexQueryException {
		String fk = null;
		Vector<String> deteteQueries = new Vector<String>();
		String session = request.getSession().getId();
		currentClass = request.getParameter(STD_POST_CLASS);
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "set", currentClass);
		currentElement.addAttribute("operation", "update");
		String paramsStr = getParam(request, "p");
		String[] splittedParamStr = paramsStr.split("/");
		Element conditionElement = currentElement.addElement("condition");
		for (int i=1;i<splittedParamStr.length;i++) {
			String attr = splittedParamStr[i];
			String prefix = attr.substring(0, 3);
			String value = attr.substring(3, attr.length());
			if (prefix.equals("_c_") || prefix.equals("_a_")) 
				conditionElement = conditionElement.addElement(value);			
			else if (prefix.equals("_v_")) {
				XmlLibrary.setCDATA(conditionElement, value);
				fk = value;
			}
		}
		// aggiunge i valori di update
		Enumeration<String> params = request.getParameterNames();
		while (params.hasMoreElements()) {
			String aParam = params.nextElement().toString();
			if (ObjectUtils.isInsertionAttribute(aParam)) {
				// a questo punto devo accedere al DoT per vedere che tipo di parametro e':
				// se NORMALE lo aggiungo all'insert,
				// se LINK effettuo il link
				String clearParam = ObjectUtils.clearFromPrefix(aParam);
				Element entityBean = null;
				try {
					entityBean = BeanCache.getInstance().getEntityBean(currentClass);
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				String XPATH = "/bean/attributes/item/xml[name=\""+clearParam+"\"]";
				Element theEntityNode = (Element)entityBean.selectSingleNode(XPATH);
				if (theEntityNode == null) continue; // campo assente nell'entity bean: si scarta solo questo, i successivi si leggono
				theEntityNode = theEntityNode.getParent();
				int aParamType = new Integer(theEntityNode.elementText("type"));
				switch (aParamType) {
					case ConstantsEntityBean.CAMPO_LINKM_N:
					case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
						processLinkN_M(aParam, currentElement, request, theEntityNode);
						break;
					case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
						processDecoN_M(aParam, currentElement, request, theEntityNode);
						break;
					case ConstantsEntityBean.CAMPO_LINK1_N:
					case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
						// da gestire in seguito...
						break;
					case ConstantsEntityBean.CAMPO_EDITOR:
						addParamInElement(currentElement, clearParam, request.getParameter(aParam));
						break;
					default:
						addParamInElement(currentElement, clearParam, ModuleLibrary.getParam(request, aParam));
						break;
				}

			}
			if (ObjectUtils.isHiddenAttribute(aParam)) { 
				String clearParam = ObjectUtils.clearFromPrefix(aParam);
				if (request.getParameter("INP_"+clearParam) == null) { // se ho un checkbox e quindi NULL --> forzo a 0
					Element aNewAttribute = currentElement.addElement(clearParam);
					aNewAttribute.setText("0");
				}
					
			}
			if (ObjectUtils.isInsertionTableAttribute(aParam)) {
				String realParam = aParam.replace("TAB_", "");
				String[] args = realParam.split("\\|\\|");
				Element aNewAttribute = currentElement.element(args[0]);
				if (aNewAttribute == null) aNewAttribute = currentElement.addElement(args[0]);
				Element aNewDecodePair = aNewAttribute.addElement("_system_decode_pair");
				aNewDecodePair.addAttribute("operation", "insert");
				Element x = aNewDecodePair.addElement("x");
				XmlLibrary.setCDATA(x,args[1]);
				Element y = aNewDecodePair.addElement("y");
				XmlLibrary.setCDATA(y,args[2]);
				Element val = aNewDecodePair.addElement("value");
				XmlLibrary.setCDATA(val, request.getParameter(aParam));
				// preparo la query di delete
				String queryDelete = DELETE_DECODE_TABLE_ROWS_SKELETON;
				queryDelete = queryDelete.replace("@SESSION@", session);
				String linkColumn = StringEscapeUtils.escapeXml(args[3]);
				queryDelete = queryDelete.replace("@CONDITION@", "<"+linkColumn+">"+StringEscapeUtils.escapeXml(fk)+"</"+linkColumn+">");
				if (!deteteQueries.contains(queryDelete)) deteteQueries.add(queryDelete);
			}
			// TODO: apparentemente non implementato scrittura tabelle custom
			if (ObjectUtils.isCustomAttribute(aParam)) {
			}
		}
		
		// se ho una delete la eseguo
		for (String queryDelete: deteteQueries) {			
			try {
				Document query = DocumentHelper.parseText(queryDelete);
				this.doQuery(query, request, false);
			} catch (PermissionException e) {
				throw new IndexQueryException("[ObjectMethod:buildQueryUpdateFromHttpPost]->cannot delete old decode rows: "+e.toString());
			} catch (DocumentException e) {
				throw new IndexQueryException("[ObjectMethod:buildQueryUpdateFromHttpPost]->cannot delete old decode rows: "+e.toString());
			} catch (DataManagerException e) {
				throw new IndexQueryException("[ObjectMethod:buildQueryUpdateFromHttpPost]->cannot delete old decode rows: "+e.toString());
			}
			
		}
		
		
		return currentElement.getDocument();
	}
	
	private void addParamInElement(Element father, String paramName, String paramValue) {
		Element aNewAttribute = father.addElement(paramName);
		if (paramValue.isEmpty()) {
			//nulla, potrebbe essere un campo di tipo imagefile
		}
		else
		{
			XmlLibrary.setCDATA(aNewAttribute, post2Value(paramValue));
		}
	}
	
	private void preSetFromQS(HttpServletRequest request, Element currentElement) {
		// prima di tutto recupero a=
		// che idealmente deve essere del tipo
		// a=_a_videos/_v_1
		// quindi faccio dei check
		String aPar = request.getParameter("a");
		if (aPar == null || aPar.indexOf("_a_") <= -1) return; // non ho nulla
		String[] qsA = aPar.split("/");
		Element tmpElement = null; // non me ne faccio nulla ma serve per gestire il levelling
		String lastFound = "";
		for (String par: qsA) {
			if (par.indexOf("_c_") > -1) {
				tmpElement = tmpElement.addElement(ConstantsBaseLibrary.ClearFromSerenaQsPrefix(par));
				lastFound = "_c_";
			}
			else if (par.indexOf("_a_") > -1) {
				if (lastFound.equals("_c_")) 
					tmpElement = tmpElement.addElement(ConstantsBaseLibrary.ClearFromSerenaQsPrefix(par));
				else  
					tmpElement = currentElement.addElement(ConstantsBaseLibrary.ClearFromSerenaQsPrefix(par));
				lastFound = "_a_";
			}
			else if (par.indexOf("_v_") > -1) { 
				XmlLibrary.setCDATA(tmpElement, ConstantsBaseLibrary.ClearFromSerenaQsPrefix(par));
				lastFound = "_v_";
			}
			else LogService.getInstance().warn("[ObjectMethod]->preSetFromQS: received (and ignored) unexpected qs parameter: "+par);
		}		
	}
	
	protected Document buildQueryInsertFromHttpPost(HttpServletRequest request) throws IndexQueryException {
		String session = request.getSession().getId();
		try {
			setCurrentClass(this.retrieveCurrentClassFromP_Parameter(request));
		} catch (IndexQueryException e) {
			// suppongo di trovare la currentClass da qualche altra parte
		}
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "set", currentClass);
		currentElement.addAttribute("operation", "insert");
		Set<String> params = request.getParameterMap().keySet();
		for (String aParam : params) {
			if (ObjectUtils.isInsertionAttribute(aParam)) {
				// a questo punto devo accedere al DoT per vedere che tipo di parametro e':
				// se NORMALE lo aggiungo all'insert,
				// se LINK effettuo il link
				String clearParam = ObjectUtils.clearFromPrefix(aParam);
				Element entityBean = null;
				try {
					entityBean = BeanCache.getInstance().getEntityBean(this.getCurrentClass());
				} catch (DocumentException e) {
					LogService.getInstance().error("Impossibile leggere l'entity bean di "+this.getCurrentClass(),e);
				}
				String XPATH = "/bean/attributes/item/xml[name=\""+clearParam+"\"]";
				Element theEntityNode = (Element)entityBean.selectSingleNode(XPATH);
				if (theEntityNode == null) 
					throw new IndexQueryException("[ObjectMethod:buildQueryUpdateFromHttpPost]->cannot find xml node for "+clearParam);
				theEntityNode = theEntityNode.getParent();
				int aParamType = new Integer(theEntityNode.elementText("type"));
				switch (aParamType) {
					case ConstantsEntityBean.CAMPO_LINKM_N:
					case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
						this.processLinkN_M(aParam, currentElement, request, theEntityNode);
						break;
					case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
						this.processDecoN_M(aParam, currentElement, request, theEntityNode);
						break;
					case ConstantsEntityBean.CAMPO_LINK1_N:
					case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
						// da gestire in seguito...
						break;
					default:
						Element aNewAttribute = currentElement.addElement(clearParam);
						// in realta' se non c'e' la mia data metto subito l'element
						String theValue = request.getParameter(aParam);
						if (!theValue.equals(""))
							XmlLibrary.setCDATA(aNewAttribute, post2Value(request.getParameter(aParam)));
				}

			}
			if (ObjectUtils.isHiddenAttribute(aParam)) { 
				String clearParam = ObjectUtils.clearFromPrefix(aParam);
				if (request.getParameter("INP_"+clearParam) == null) { // se ho un checkbox e quindi NULL --> forzo a 0
					Element aNewAttribute = currentElement.addElement(clearParam);
					aNewAttribute.setText("0");
				}
			}
			if (ObjectUtils.isInsertionTableAttribute(aParam)) {
				String realParam = aParam.replace("TAB_", "");
				String[] args = realParam.split("\\|\\|");
				Element aNewAttribute = currentElement.element(args[0]);
				if (aNewAttribute == null) aNewAttribute = currentElement.addElement(args[0]);
				Element aNewDecodePair = aNewAttribute.addElement("_system_decode_pair");
				aNewDecodePair.addAttribute("operation", "insert");
				Element x = aNewDecodePair.addElement("x");
				XmlLibrary.setCDATA(x,args[1]);
				Element y = aNewDecodePair.addElement("y");
				XmlLibrary.setCDATA(y,args[2]);
				Element val = aNewDecodePair.addElement("value");
				XmlLibrary.setCDATA(val, request.getParameter(aParam)); 
			}
		}
		this.preSetFromQS(request, currentElement);
		return currentElement.getDocument();
	}
	
	// esegue la query di get all
	protected Document buildQueryGetAllFromHttpGet(HttpServletRequest request) throws IndexQueryException {
		String session = request.getSession().getId();
		String paramsStr = getParam(request, "p");
		String[] splittedParamStr = paramsStr.split("/");
		this.currentClass = splittedParamStr[0];
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", currentClass);
		currentElement.addAttribute("operation", "select");
		currentElement.addAttribute("target", "*");
		currentElement.addAttribute("target-levels", "1");
		return currentElement.getDocument();		
	}
	
	protected String getQueryDepth() {
		boolean relationshipPreloading = false;
		String queryDepth = "1";
	
	try {
		Element depth =  BeanCache.getInstance().getInterfaceBean(this.getCurrentClass()).element("query_depth");
		if (depth!=null) {
			queryDepth = depth.getText();
		} 
		else
		{
			relationshipPreloading = ApplicationConfiguration.GetInstance().getParametro("RELATIONSHIP_PRELOADING").equals("1");
			if(relationshipPreloading) {
				queryDepth = "2";
			}
		}
		
	} catch (SerenaException e) {
		}
	catch (DocumentException e) {
	}
	return queryDepth;
	}
	
	protected void processQueryStringConditions(HttpServletRequest request, Element condition) {
		Element currentElement = condition;
		try {
			String paramsStr = getParam(request, "p");
			String[] splittedParamStr = paramsStr.split("/");
			Element theAttribute = null;
			for (int i=1;i<splittedParamStr.length;i++) {
				String attr = splittedParamStr[i];
				String prefix = attr.substring(0, 3);
				String value = attr.substring(3, attr.length());
				if (prefix.equals("_c_")) 
					currentElement = theAttribute.addElement(value);
				else if (prefix.equals("_a_")) {
					// se c'e' gia' un altro elemento con il medesimo valore, inizio un or
					Element orNode = (Element)currentElement.selectSingleNode("or["+value+"]");
					if (orNode != null) 
						// ho trovato l'or, aggiungo un nuovo elemento
						theAttribute = orNode.addElement(value);					
					else {
						// verifico se esite l'elemento cercato
						Element elToCheck = currentElement.element(value);
						if (elToCheck == null) 
							// questa e' la situazione normale, creo il nondo
							theAttribute = currentElement.addElement(value);
						else {
							// in questo caso sono duplicati, quindi inizio un or
							orNode = currentElement.addElement("or");
							// sposto nell'or il figlio
							elToCheck.getParent().remove(elToCheck);
							orNode.add(elToCheck);
							// aggiungo anche quello nuovo
							theAttribute = orNode.addElement(value);
						}
					}
				}
				else if (prefix.equals("_o_"))
					theAttribute.addAttribute("operator", value.replace("&lt;", "<").replace("&gt;", ">"));
				else if (prefix.equals("_O_")) {
					theAttribute.addAttribute("operator", value.replace("&lt;", "<").replace("&gt;", ">"));
					theAttribute.addAttribute("on_attributes","1");
				}
				else if (prefix.equals("_v_")) 
					XmlLibrary.setCDATA(theAttribute, value);
			}
		} catch (IndexQueryException e) {
			// quasi sicuramente e' una exception dovuta ad una query non valida
			// come può accadere per esempio se la vecchia query passa per un login
		}
	}
	
	// esegue la query di get
	protected Document buildQueryGetFromHttpGet(HttpServletRequest request, DefaultTemplate template) throws IndexQueryException {
		if (this.amIsupposedToUseDefaultParameters(request))
			return this.buildQueryFromDefaultModuleParameters(request);
		String paramsStr = getParam(request,"p");
		String[] splittedParamStr = paramsStr.split("/");
		this.currentClass = splittedParamStr[0];
		Document queryData = QueryFactory.createQueryGet(template);
		Element currentElement = (Element) queryData.getRootElement().selectSingleNode("//"+this.getCurrentClass());
		currentElement = currentElement.addElement("condition");
		this.processQueryStringConditions(request, currentElement);
		return currentElement.getDocument();
	}

	// esegue la query di get
	protected Document buildQueryGetFromHttpPost(HttpServletRequest request) throws IndexQueryException {
		String session = request.getSession().getId();
		try {
			this.setCurrentClass(retrieveCurrentClassFromP_Parameter(request));
		} catch (IndexQueryException e) {
			// ok tentiamo di proseguire ugualmente
		}
			
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", currentClass);
		currentElement.addAttribute("operation", "select");
		currentElement.addAttribute("target", "*");
		currentElement.addAttribute("target-levels", getQueryDepth());
		
		Hashtable<String,String> operators = new Hashtable<String,String>();
		BeanCache interfaceBeanService;
		try {
			interfaceBeanService = BeanCache.getInstance();
			Element orderBy =  interfaceBeanService.getEntityBean(currentClass).element("order_by");
			if (orderBy != null && !orderBy.getText().equals(""))
				currentElement.addAttribute("order-by", orderBy.getText());
			Element attributes = interfaceBeanService.getInterfaceBean(currentClass).element("attributes");
			Collection<Element> items = attributes.elements();
			for (Element anItem: items) {
				if (anItem.element("filter-operator") != null)
					operators.put(anItem.elementText("name"), anItem.elementText("filter-operator"));
			}
		} catch (DocumentException e) {
			;
		}

		if (request.getParameter(STD_FETCH_FROM) != null)
			currentElement.addAttribute("from", request.getParameter(STD_FETCH_FROM));
		if (request.getParameter(STD_FETCH_TO) != null)
			currentElement.addAttribute("to", request.getParameter(STD_FETCH_TO));
		currentElement = currentElement.addElement("condition");
		Enumeration params = request.getParameterNames();
		while (params.hasMoreElements()) {
			String aParam = params.nextElement().toString();
			if (ObjectUtils.isSearchAttribute(aParam)) {
				// se lo devo aggiungere
				String theValue = request.getParameter(aParam); 
				if (!theValue.isEmpty()) {
					String theParam = ObjectUtils.clearFromPrefix(aParam);
					Element aNewAttribute = currentElement.addElement(theParam);
					XmlLibrary.setCDATA(aNewAttribute, request.getParameter(aParam));
					if (operators.containsKey(theParam))
						aNewAttribute.addAttribute("operator", operators.get(theParam).toString());
					else
						aNewAttribute.addAttribute("operator", "like");
				}
			}
		}
		this.processQueryStringConditions(request, currentElement);
		return currentElement.getDocument();
	}
	
	// esegue la query di get
	protected Document buildQueryGetFromHttpPost(HttpServletRequest request, DefaultTemplate template) throws IndexQueryException {
		try {
			this.setCurrentClass(retrieveCurrentClassFromP_Parameter(request));
		} catch (IndexQueryException e) {
			// ok tentiamo di proseguire ugualmente
		}
		Document queryData = QueryFactory.createQueryGet(template);
		Element currentElement = (Element) queryData.getRootElement().selectSingleNode("//"+this.getCurrentClass());
		Hashtable<String,String> operators = new Hashtable<String,String>();
		BeanCache interfaceBeanService;
		try {
			interfaceBeanService = BeanCache.getInstance();
			Element orderBy =  interfaceBeanService.getEntityBean(currentClass).element("order_by");
			if (orderBy != null && !orderBy.getText().equals(""))
				currentElement.addAttribute("order-by", orderBy.getText());
			Element attributes = interfaceBeanService.getInterfaceBean(currentClass).element("attributes");
			Collection<Element> items = attributes.elements();
			for (Element anItem: items) {
				if (anItem.element("filter-operator") != null)
					operators.put(anItem.elementText("name"), anItem.elementText("filter-operator"));
			}
		} catch (DocumentException e) {
			;
		}

		if (request.getParameter(STD_FETCH_FROM) != null)
			currentElement.addAttribute("from", request.getParameter(STD_FETCH_FROM));
		if (request.getParameter(STD_FETCH_TO) != null)
			currentElement.addAttribute("to", request.getParameter(STD_FETCH_TO));
		currentElement = currentElement.addElement("condition");
		Enumeration params = request.getParameterNames();
		while (params.hasMoreElements()) {
			String aParam = params.nextElement().toString();
			if (ObjectUtils.isSearchAttribute(aParam)) {
				// se lo devo aggiungere
				String theValue = request.getParameter(aParam); 
				if (!theValue.isEmpty()) {
					String theParam = ObjectUtils.clearFromPrefix(aParam);
					Element aNewAttribute = currentElement.addElement(theParam);
					XmlLibrary.setCDATA(aNewAttribute, request.getParameter(aParam));
					if (operators.containsKey(theParam))
						aNewAttribute.addAttribute("operator", operators.get(theParam).toString());
					else
						aNewAttribute.addAttribute("operator", "like");
				}
			}
		}
		this.processQueryStringConditions(request, currentElement);
		return currentElement.getDocument();
	}

	
	protected Document buildQueryGet(HttpServletRequest request, DefaultTemplate template) throws IndexQueryException {
		Document ret = null;
		String method = request.getMethod();
		if (method.equals("GET"))
			ret=buildQueryGetFromHttpGet(request, template);
		else if (method.equals("POST"))
			ret=buildQueryGetFromHttpPost(request,template);
		else throw new IndexQueryException("Metodo "+method+" non supportato!");
		return ret;
	}

	protected Document buildQueryGetAll(HttpServletRequest request) throws IndexQueryException {
		Document ret = this.buildQueryGetAllFromHttpGet(request);
		return ret;
	}

	protected Document buildQueryInsert(HttpServletRequest request) throws IndexQueryException, DataManagerException {
		Document ret = null;
		ret = buildQueryInsertFromHttpPost(request);
		return ret;
	}
	
	protected Document buildQueryUpdate(HttpServletRequest request) throws IndexQueryException, DataManagerException {
		Document ret = this.buildQueryUpdateFromHttpPost(request); 
		return ret;
	}
	
	protected Document buildQueryDelete(HttpServletRequest request) throws IndexQueryException, DataManagerException {
		try {
			String session = request.getSession().getId();
			String paramsStr = getParam(request, "p");
			String[] splittedParamStr = paramsStr.split("/");
			currentClass = splittedParamStr[0];
			Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "set", currentClass);
			currentElement.addAttribute("operation", "delete");
			Element conditionElement = currentElement.addElement("condition");
			// estraggo attributo
			String attr = splittedParamStr[1];
			String value = attr.substring(3, attr.length());
			conditionElement = conditionElement.addElement(value);
			attr = splittedParamStr[2];
			value = attr.substring(3, attr.length());
			XmlLibrary.setCDATA(conditionElement, value);
			return currentElement.getDocument();
		} catch (Exception e) {
			throw new IndexQueryException("[ObjectMethod.buildQueryDelete]-> errore nella costruzione della query: probabilmente si tratta di query senza parametri - "+e.toString());
		}
	}
	
	// ESECUZIONE
	
	protected Document callPersistenceGet(HttpServletRequest request, DefaultTemplate template) throws  IndexQueryException, DataManagerException, PermissionException {
		Document query = buildQueryGet(request,template);
		Document ret = ApplicationLibrary.getData(query, request);
		return ret;
	}
	
	protected Document callPersistenceGetAll(HttpServletRequest request) throws  IndexQueryException, DataManagerException, PermissionException {
		Document query = this.buildQueryGetAll(request);
		Document ret = ApplicationLibrary.getData(query, request);
		return ret;
	}
	
	protected Document callPersistenceInsert(HttpServletRequest request) throws  IndexQueryException, DataManagerException, PermissionException{
		Document query = this.buildQueryInsert(request);
		// salvo l'ultima query (usata nel caso in cui si verifichino errori)
		request.getSession().setAttribute("LAST_QUERY_DETAIL_EDIT", query.asXML());
		Document ret = this.doQuery(query, request, true);
		// se c'e' qualche errore cerco di capire il tipo
		if (XSerenaLibrary.isValidResult(ret)) {
			String[] messages = {"",""};
			if (ConstantsXSerena.getXserenaRequestResult(ret, messages,this.getCurrentClass()) == 1)
				this.postValidInsertActions(request, query, ret, messages);
		}
		return ret;
	}
	
	/**
	 * Azioni aggiuntive da svolgere in caso di successo dell'inserimento
	 * Per le sottoclassi alle quali possono servire
	 * 
	 * @param request - la request originale
	 * @param query - la query di inserimento
	 * @param ret - risultato dell'inserimento
	 * @param messages - messaggi di risultato dell'inserimento
	 */
	public void postValidInsertActions(HttpServletRequest request, Document query, Document ret, String[] messages){
		// indicizzo l'oggetto inserito
		ObjectIndexer oI = new ObjectIndexer(this.getInterfaceRoot());
		oI.index(query, messages[1]); // messages[1] serve per tirare fuori l'ID inserito
	}
	
	protected Document callPersistenceUpdate(HttpServletRequest request) throws  IndexQueryException, DataManagerException, PermissionException{
		Document query = this.buildQueryUpdate(request);
		if (!queryHasConditions(query)) 
			throw new DataManagerException("[OBJECT METHOD] Impossibile eseguire query update senza specificare parametri");
		// salvo l'ultima query (usata nel caso in cui si verifichino errori)
		request.getSession().setAttribute("LAST_QUERY_DETAIL_EDIT", query.asXML());
		Document ret = this.doQuery(query, request, true);
		// se c'e' qualche errore cerco di capire il tipo
		if (XSerenaLibrary.isValidResult(ret)) {
			String[] messages = {"",""};
			if (ConstantsXSerena.getXserenaRequestResult(ret, messages,this.getCurrentClass()) == 1)
				this.postValidUpdateActions(request, query, ret, messages);
		}
		return ret;
	}
	
	/**
	 * Azioni aggiuntive da svolgere in caso di successo della modifica
	 * Per le sottoclassi alle quali possono servire
	 * 
	 * @param request - la request originale
	 * @param query - la query di update
	 * @param ret - risultato della modifica
	 * @param messages - messaggi di risultato della modifica
	 */
	protected void postValidUpdateActions(HttpServletRequest request, Document query, Document ret, String[] messages){
		// indicizzo l'oggetto modificato
		ObjectIndexer oI = new ObjectIndexer(this.interfaceRoot);
		oI.index(query.asXML(), null); 
	}
	
	protected Document callPersistenceDelete(HttpServletRequest request) throws  IndexQueryException, DataManagerException, PermissionException{
		Document query = this.buildQueryDelete(request);
		if (!queryHasConditions(query)) 
			throw new DataManagerException("[OBJECT METHOD] Impossibile eseguire query delete senza specificare parametri");
		// salvo l'ultima query (usata nel caso in cui si verifichino errori)
		request.getSession().setAttribute("LAST_QUERY_DETAIL_EDIT", query.asXML());
		Document res = this.doQuery(query, request, true);
		// indicizzo l'oggetto cancellato
		String[] messages = {"",""};
		if (ConstantsXSerena.getXserenaRequestResult(res, messages,this.getCurrentClass())  == 1) {
			ObjectIndexer oI = new ObjectIndexer(this.interfaceRoot);
			oI.unindex(query);
		}
		return res;
	}
	
	// ----------- ALTRI METODI ---------------------------------
	
	// interface method
	protected Document doQuery(Document query, HttpServletRequest request, boolean manageFailures) throws PermissionException, DataManagerException {
		return ApplicationLibrary.setData(query,request,true);
	}
	
	protected Element getXmlDataSkeleton (String itemName, String instanceName, HttpServletRequest request) {
		Document data = XSerenaLibrary.createXSerenaDocument("response");
		Element serviceElement = XSerenaLibrary.selectServiceElement(data,true);
		Element instanceElement = serviceElement.addElement(instanceName);
		try {
			Element interfaceBean = BeanCache.getInstance().getInterfaceBean(instanceName);
			String xpath = ITEM_XPATH.replace(ITEM_METHOD_PARAM, itemName);
			@SuppressWarnings("unchecked")
			List<Element> slotElements = (List<Element>)(List) interfaceBean.selectNodes(xpath);
			for (Element slotElement: slotElements) {
				instanceElement.addElement(slotElement.getText());
			}
		} catch (DocumentException e) {
			LogService.getInstance().warn("[FILTER METHOD->getXmlDataSkeleton] Impossibile leggere l'interface bean di "+instanceName);
		}
		return ApplicationLibrary.prepareDataForPresentation(data);
	}
	
	protected String getTemplateTitle (Element interfaceRoot) {
		if (interfaceRoot.element("title_view") != null) 
			return interfaceRoot.elementText("title_view");
		if (interfaceRoot.element("title") != null)
			return interfaceRoot.elementText("title");
		return "";
	}
	
	protected void setUpCurrentClass(HttpServletRequest request) {
		String currentClass = null;
		try {
			currentClass = retrieveCurrentClassFromP_Parameter(request);
		} catch (Exception e) {
			// non riesco a capire da dove arrivo a dare la classe, quindi provo a recuperarla dai default 
			currentClass = retrieveCurrentClassFromDefaultParameters();
		}
		setCurrentClass(currentClass);
	}
	
	private String retrieveCurrentClassFromDefaultParameters() {
		String ret = null;
		if (this.getDefaultParameters() != null) {
			for (String param: this.getDefaultParameters())
				if (this.retrieveDefaultFieldName(param).equals("class")) {
					return this.retrieveDefaultFieldValue(param);
				}
		}
		return ret;
	}
	
	// deve essere implementato se voglio avere una pagina size controllata
	// tutte le classes che fanno qualche tipo di paging
	// NB: gestisce la non esistenza del parametro list_page_dimension
	protected int retrievePageDimension(HttpServletRequest request, Element interfaceRoot) {
		int ret = -1;
		try {
			// 1. cerco da query string
			String pageDimFromQS = request.getParameter("list_page_dimension");
			if (pageDimFromQS != null) {
				ret = new Integer(pageDimFromQS);
			}
			// 2. cerco da interface bean
				else {
					ret = ComponentLibrary.getIntParam("list_page_dimension",interfaceRoot);
				}							
		} catch (Exception e) {
			// non lancio eccezione ma ritorno il valore di default
			ret = this.getPageDimension();
		}	
		if (ret < 0) ret = this.getPageDimension();
		return ret;
	}		
	
	public String getCurrentClass() {
		return currentClass;
	}
	public void setCurrentClass(String currentClass) {
		this.currentClass = currentClass;
	}

	protected int getPageDimension() {
		return pageDimension;
	}

	protected void setPageDimension(int pageDimension) {
		this.pageDimension = pageDimension;
	}


	protected Element getInterfaceRoot() {
		return interfaceRoot;
	}


	public void setInterfaceRoot(Element interfaceRoot) {
		this.interfaceRoot = interfaceRoot;
	}
	
	
	///////////// GESTIONE PARAMETRI DEFAULT DEL MODULO //////////////////////////////
	
	// e' da usare se è la prima volta che ci passo oppure se sono nel
	// caso in cui sono nella home page del modulo (solo se il default fornito non è vuoto)
	protected boolean amIsupposedToUseDefaultParameters(HttpServletRequest request) {
		if (((request.getSession().isNew()) && !getDefaultParameters()[0].equals("")) ||
			(ModuleLibrary.isRequestHomePage(request) && (request.getParameter("p") == null))
			)
			return true;
		return false;
	}
	
	// costruisce una request a partire dai parametri di default del modulo
	protected Document buildQueryFromDefaultModuleParameters (HttpServletRequest request)  throws IndexQueryException {
		String dimension = null;
		String orderBy = null;
		String session = request.getSession().getId();
		String[] modulePars = this.getDefaultParameters();
		ArrayList<ModuleParameter> parameters = new ArrayList<ModuleParameter>();
		// scorro i default parameters per caricarmene la struttura interna
		for (String aPar: modulePars) {
			if (aPar.contains("dimension")) { // non ho il "+": quindi le dimension le passo come tali, senza i "+"
				dimension = aPar.split("=")[1];
			}
			else if (aPar.contains("order")) {
				orderBy = aPar.split("=")[1];
			}
			else if (aPar.contains("class")) {
				currentClass = aPar.split("=")[1];
			}
			else {
				ModuleParameter aQPar = new ModuleParameter();
				boolean relSymOk = false;
				for (String aRelSym: DEF_ALLOWED_OPERATORES) {
					if (aPar.indexOf(aRelSym) > -1) {
						String[] splitted = aPar.split(aRelSym);
						aQPar.parName = splitted[0];
						aQPar.parValue = splitted[1];
						aQPar.parSymbol = aRelSym;
						relSymOk = true;
						break;
					}
				}
				if (relSymOk) // lo aggiungo solo se ho trovato qualcuno!
					parameters.add(aQPar);
				else
					LogService.getInstance().warn("ObjectMethod->buildConditionFromOldQueryString: default module condition has been found with unidentified relational symbol: ignoring it...");
			}
		}
			
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", currentClass);
		currentElement.addAttribute("operation", "select");
		currentElement.addAttribute("target", "*");
		currentElement.addAttribute("from", "0");
		currentElement.addAttribute("to", dimension); // recuperato sopra senza preesistente QuestionMark
		currentElement.addAttribute("target-levels", getQueryDepth());
		currentElement.addAttribute("order-by", orderBy);
		currentElement = currentElement.addElement("condition");
		
		// sistemo ogni elemento che ho caricato
		for (ModuleParameter fetchedPar: parameters) {
			// N.B.: ATTENZIONE A NON RIPETERE I PARAMETRI pk e fk (?)
			Element attrElement = currentElement.addElement(fetchedPar.parName);
			attrElement.addAttribute("operator", fetchedPar.parSymbol);
			//TODO: verificare post2Value
			attrElement.setText(fetchedPar.parValue);
		}
		return currentElement.getDocument();
	}
	
	//////////// LINK //////////////////
	
	/**
	 * crea il link sull'entity corrente con il complex_detail_edit_link
	 */
	
	protected String createComplexDetailEditLink (HttpServletRequest request) {
		return this.createComplexDetailEditLink(request, null, getParentModule().getName());
	}
	
	/**
	 * crea il link sull'entity corrente con il complex_detail_edit_link
	 */
	
	protected String createComplexDetailEditLink (HttpServletRequest request, String moduleName) {
		return this.createComplexDetailEditLink(request, null, moduleName);
	}
	
	/**
	 * crea il link con il complex_detail_edit utilizzando l'ID in data con le 
	 * convenzioni sintattiche necessarie
	 * presuppone currentClass
	 */
	protected String createComplexDetailEditLink (HttpServletRequest request, Element data) {
		return this.createComplexDetailEditLink(request, data, getParentModule().getName());
	}
	
	/**
	 * crea il link con il complex_detail_edit utilizzando l'ID in data con le 
	 * convenzioni sintattiche necessarie
	 * presuppone currentClass
	 */
	protected String createComplexDetailEditLink (HttpServletRequest request, Element data, String moduleName) {
		return createComplexLink(request, data, moduleName, "complex_detail_edit");
	}
	
	/**
	 * crea il link con il complex_copy utilizzando l'ID in data con le 
	 * convenzioni sintattiche necessarie
	 * presuppone currentClass
	 */
	protected String createComplexCopyLink (HttpServletRequest request, Element data, String moduleName) {
		return createComplexLink(request, data, moduleName, "complex_copy");
	}
	
	/**
	 * crea il link con il metodo utilizzando l'ID in data con le 
	 * convenzioni sintattiche necessarie
	 * presuppone currentClass
	 */
	private String createComplexLink (HttpServletRequest request, Element data, String moduleName, String methodName) {
		String id = null;
		try {
			if (data != null)
				id = data.element(currentClass).element("ID").getText();
		} catch (Exception e) {
		}
		String href = ConstantsBaseLibrary.getBaseURL()+"?"+"q"+"="+moduleName+"/"+methodName+"/"+"CLS"+"="+this.getCurrentClass();
		if (id != null)
			href += "/ID="+id;
		return href;
	}

	protected String createComplexDetailLink (HttpServletRequest request, String id) {
		String href = ConstantsBaseLibrary.getBaseURL()+"?"+"q"+"="+getParentModule().getName()+"/"+"complex_detail"+"/"+"CLS"+"="+this.getCurrentClass();
		if (id != null)
			href += "/ID="+id;
		return href;
	}
	
	protected String createComplexDetailLink (HttpServletRequest request, Element data) {
		String id = null;
		try {
			if (data != null)
				id = data.element(currentClass).element("ID").getText();
		} catch (Exception e) {
			id = null;
		}
		return this.createComplexDetailLink(request, id);
	}
	
	protected boolean queryHasConditions (Document theQuery) {
		// per ora FACILE FACILE...
		return queryHasConditions (theQuery.getRootElement());
	}
	
	protected boolean queryHasConditions (Element theQuery) {
		try {
			Element theCondition = null;
			if (theQuery.getName().equals("condition"))
				theCondition = theQuery;
			else 
				theCondition = (Element)theQuery.selectSingleNode("//condition");
			if (theCondition == null) return false;
			return conditionCheckRecursiveStop (theCondition);
		} catch (Exception any) {
			//TODO: SERENA ASYNCH logga questi errori solo quando statistiche su
			LogService.getInstance().warn("[ObjectMethod].queryHasConditions-> "+any.getMessage());
		}
		return true; // per qualunque altra cosa, per evitare di fare danni, metto true
	}
	
	private boolean conditionCheckRecursiveStop (Element q) {
		List<Element> sibilings = q.elements();
		for (Element e: sibilings) { // comunque so che sto solo scorrendo gli elementi
			if (e.elements().size() > 0) // caso ricorsivo
				return conditionCheckRecursiveStop (e);
			else {
				// ho trovato un elemento di cui controllare il valore
				return !e.getText().equals("");
			}
		}
		return false;
	}
	
	// ritorna il metodo su cui effettuare l'edit
	protected String retrieveEditMethod () {
		return retrieveEditMethod (getCurrentClass());
	}
	
	// ritorna il metodo su cui effettuare l'edit
	public static String retrieveEditMethod (String cls) {
		String editMethod = null;
		try {
			Element interfaceBean = BeanCache.getInstance().getInterfaceBean(cls);
			editMethod = interfaceBean.selectSingleNode("/bean/edit_method").getText();
		} catch (Exception e) {
		}
		// default detail_edit
		if (editMethod == null)
			editMethod = "detail_edit";
		return editMethod;
		
	}
	
}
