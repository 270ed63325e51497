package eu.lordedor.serena.application.modules.object.ajax;

import eu.lordedor.serena.application.core.modules.AjaxMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XMessage;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Il metodo ritorna la lista filtrata degli oggetti di una classe.
 *
 */
public class FilteredListMethod extends AjaxMethod {

	/* (non-Javadoc)
	 * @see java.io.Serializable#serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/** Nome del metodo */
	private static final String METHOD_NAME = "filterlist";

	private PageComposer pageComposer;

	//*** PARAMETRI DETERMINANTI
	/** parametro obbligatorio del metodo */
	private static final String CLS_PARAM = "CLS";
	
	/** parametro opzionale del metodo */
	private static final String TARGET_ID_PARAM = "DEST";
	
	private static final String TARGET_ID_TAG = "@TARGET_ID@";
	
	/** *** PARAMETRI UTILIZZATI PER COSTRUIRE LA QUERY */
	/** parametro usato per filtrare i tags */
	private static final String TAG_CLASS = "Tag";
	
	/** parametro usato per filtrare i tags */
	private static final String TAG_SLOT = "tags";
	
	/** query base per i tags */
	private static final String BASE_XPATH_TAG_FILTER = "tags/Tag/ID = @ID@";
	
	/** query base per i decode */
	private static final String BASE_XPATH_DECODE_FILTER = "@SLOT@/_system_decode/ID = @ID@";
	
	private static final int MAX_ITEMS_IN_LIST = 100;

	/**
	 * @param parentModule
	 * @param defaultParameters
	 */
	public FilteredListMethod(DefaultModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
		
		ComponentCreator ccreator = new BaseComponentCreator(parentModule.getDefaultName(),parentModule.getName(),getName());
		
		this.pageComposer = new PageComposer(ccreator);
	}

	/**
	 * Il metodo ritorna la lista degli oggetti della classe
	 * definita dal paramentro CLS oggetti che hanno attributi
	 * definiti dai parametri restanti passati nella request
	 * come coppie &lt;chiave,valore&gt;.<br />
	 * La chiave codifica il percorso dell'item di interfaccia
	 * attraverso un elenco puntato di id. delle classi di
	 * appartenenza, il valore indica il pattern da cercare
	 * negli attributi selezionati.<br />
	 * Il metodo effettua una selezione logica AND degli
	 * attributi selezionati.
	 * I valori dei parametri che non corrispondono a 
	 * id. di oggetti ed item esistenti vengono ignorati<br />
	 * Il valore del parametro CLS e' il link dell'interfaccia di
	 * una classe.
	 * 
	 * @see eu.lordedor.serena.application.core.modules.DefaultModuleMethod#doMethod(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		Date t0 = GregorianCalendar.getInstance().getTime();
		String ret = "";
		String cls = "";
		String targetId = "";
		
		cls = this.getMethodParameter(request, CLS_PARAM);
		targetId = this.getMethodParameter(request, TARGET_ID_PARAM,"");

		ret = getList(request,cls,targetId);
		if (ret == null) {
			return XMessage.getMessaggioErrore("[FILTERED LIST] Impossibile leggere la lista").asXML();
		}
		XMessage msg = new XMessage(METHOD_NAME);
		msg.add("html", ret);
		Date t1 = GregorianCalendar.getInstance().getTime();
		LogService.getInstance().debug("TOTAL time:"+(t1.getTime()-t0.getTime())+" ms");
		return msg.asXML();
	}

	/**
	 * Ritorna la lista filtrata degli oggetti di una classe.
	 * 
	 * @param request
	 * @param cls
	 * @param targetId
	 * @return la lista, oppure null se non si leggono il template o i dati
	 */
	private String getList(HttpServletRequest request, String cls,String targetId) {
		String ret = "";
		
		LogService.getInstance().debug("BENCHMARK FILTER LIST METHOD");
		//recupero il template
		Date t0 = GregorianCalendar.getInstance().getTime();
		DefaultTemplate template = null;
		try {
			template = TemplateFactory.getTemplate(getParentModule().getDefaultName()+"/"+getName(),getParentModule().getName()+"/"+getName(),cls);
		} catch (TemplateException e) {
			LogService.getInstance().error("[FILTERED LIST] Problema nel leggere il template",e);
			return null;
		}
		Date t1 = GregorianCalendar.getInstance().getTime();
		LogService.getInstance().debug("tempo reperimento e costruzione template:"+(t1.getTime()-t0.getTime())+" ms");
		
		//recupero i dati
		Element servicedata = (Element)request.getSession().getAttribute("dataForFilterSelection"+cls+targetId);
		if(servicedata == null){
			try {
				Document query = QueryFactory.createQueryGet(template);
				Document data = ApplicationLibrary.getData(query,request);
				servicedata = (Element)XSerenaLibrary.selectServiceElement(data).clone();
				request.getSession().setAttribute("dataForFilterSelection"+cls+targetId, servicedata);
			} catch (PermissionException e) {
				LogService.getInstance().error("[FILTERED LIST] Problema di permessi",e);
				return null;
			} catch (DataManagerException e) {
				LogService.getInstance().error("[FILTERED LIST] Problema nel leggere i dati dal db",e);
				return null;
			} 
		}
		
		try {
			XPath xpathFilter = buildFilter(request,"and",cls);
			if(xpathFilter!= null){
				//applicare il filtro
				Element dataToUse = filterServiceData(xpathFilter,servicedata);
				//applicarlo
				ret = pageComposer.applyTemplate( template, dataToUse,request);
			}else{
				//applicarlo
				ret = pageComposer.applyTemplate( template, servicedata,request);
			}
		} catch (PageComposerException e) {
			LogService.getInstance().error("[FILTERED LIST] Problema con il PageComposer",e);
		} catch (ComponentCreatorException e) {
			LogService.getInstance().error("[FILTERED LIST] Problema con il component creator",e);
		} 
		ret = ret.replace(TARGET_ID_TAG, targetId);
		return ret;
	}

	/**
	 * Crea un nuovo oggetto con tutti gli <code>Element</code>
	 * risultanti dalla valutazione di <code>xpathFilter</code>
	 * sull'<code>Element</code> <code>servicedata</code>
	 * 
	 * 
	 * @param xpathFilter
	 * @param servicedata
	 * @return
	 */
	private Element filterServiceData(XPath xpathFilter,Element servicedata) {
		Collection<Element> rightData = (Collection) xpathFilter.selectNodes(servicedata);
		Element newService = DocumentHelper.createElement("service");
		int i = 0;
		for(Element data:rightData){
			newService.add((Element)data.clone());
			++i;
			if(i >= MAX_ITEMS_IN_LIST)
				break;
		}
		LogService.getInstance().debug("Elementi che passano il filtraggio:"+i);
		return newService;
	}

	/**
	 * @param request
	 * @return un oggetto org.dom4j.XPath la cui stringa xpath ha la seguente forma:
	 * 	./cls[(a AND b OR c) OR (a AND b OR c)]<br/>
	 * Ogni a b c sono un attributo da filtrare con il valore
	 * relativo, i connettori sono globalmente quelli che gli
	 * vengono passati a seconda del parametro condition.
	 * Ritorna null se non ci sono condizioni di filtro.
	 * 
	 */
	private XPath buildFilter(HttpServletRequest request, String condition, String cls) {
		/** La condizione opposta a quella passata */
		String opposedCondition = "or";
		if(condition.equals("or"))
			opposedCondition = "and";
		/** lo xPathFilter finale */
		String ret = "";
		/** la struttura dati di appoggio */
		HashMap<String, Vector<String>> conditions = new HashMap<String, Vector<String>>();
		//recuperare i parametri dalla request
		Map<String,String[]> params = request.getParameterMap();
		for(String param:params.keySet()){
			/** se il parametro e' generato dal sistema salta */
				
			if(!FormParamsParser.SYSTEM_PARAMS.contains(param)){
			
				//recuperare i dati della richiesta
				if(isATag(param)){
					String key = param.split("::")[0];
					String[] parts = param.split("::")[1].split("\\.");
					
					String row = "";
					//ID_Tag_obj_9.ID_Tag_obj_23::on
					for(String part:parts){
						Pattern strMatch = Pattern.compile("#ID_" + TAG_CLASS + "#_#obj_(\\d*)");
						
						Matcher m = strMatch.matcher(part);
						part = m.replaceAll("$1");
						if(m.matches()){
							if(row.equals(""))
								row = BASE_XPATH_TAG_FILTER.replace("@ID@", part);
							else
								row = (BASE_XPATH_TAG_FILTER.replace("@ID@", part));
						}
					}//fine for (String part:parts)
					if(param.matches(".*#ID_" + TAG_CLASS + "#_#obj_\\d*.*")){
						Vector<String> v = conditions.get(key);
						if(v != null){
							v.add(row);
						}else{
							v = new Vector<String>();
							v.add(row);
							conditions.put(key,v);
						}
					}
				}//fine del valutazione di un tag
				else if(isADecode(param)){
					String key = param.split("::")[1];
					String[] parts = param.split("::")[2].split("\\.");
					String row = "";
					//ID_Tag_obj_9.ID_Tag_obj_23::on
					for(String part:parts){
						Pattern strMatch = Pattern.compile("#ID__system_decode#_#obj_(\\d*)");
						Matcher m = strMatch.matcher(part);
						part = m.replaceAll("$1");
						if(m.matches()){
							if(row.equals("")){
								row = BASE_XPATH_DECODE_FILTER.replace("@ID@", part);
								row = row.replace("@SLOT@", key);
							}
							else{
								row = (BASE_XPATH_DECODE_FILTER.replace("@ID@", part));
								row = row.replace("@SLOT@", key);
							}
						}
					}//fine for (String part:parts)
					if(param.matches(".*#ID__system_decode#_#obj_\\d*.*")){
						Vector<String> v = conditions.get(key);
						if(v != null){
							v.add(row);
						}else{
							v = new Vector<String>();
							v.add(row);
							conditions.put(key,v);
						}
					}
				}//fine per il valutazione di un decode
				else{
					String attribute = param.split("\\.")[1];
					//considerare solo il primo valore...gli altri vengono
					//avuti attraverso gli index delle chiavi
					String value = params.get(param)[0];
					String criterion = "starts-with";
					criterion = ApplicationConfiguration.GetInstance().getParametro("FILTERLIST_CRITERION", "starts-with");
					//starts-with(nome,'in')
					String row = criterion+"(lower-case("+attribute.toLowerCase()+")"+" , "+ toXPathLiteral(value.toLowerCase()) + ")";
					
					Vector<String> v = new Vector<String>();
					v.add(row);
					conditions.put(
							"dynamic_"+attribute,
							v
					);//fine put
				}//fine del valutazione di un attributo
			}//fine del if filtro parametri sistema
		}//fine del for (String param:params.keySet())
				
		//buildare xpath in questa forma: ...[(a and b or c) or (a and b or c)]
		for(String conds:conditions.keySet()){
			String row = "";
			for(String con:conditions.get(conds)){
				if(row.equals(""))
					row = " ("+ con + ")";
				else
					row = row + " "+opposedCondition+" (" + con + ")";
			}
			if(ret.equals(""))
				ret = " ("+ row + ")";
			else
				ret = ret + " "+condition+" (" + row + ")";
		}
		if(!ret.equals("")){
			//goto object
			ret = "./"+cls+"["+ret+"]";
			XPath r = DocumentHelper.createXPath(ret);
			return r;
		}
		return null;
	}//fine di buildFilter

	/**
	 * Costruisce un letterale XPath che contiene il valore dato,
	 * gestendo gli apici presenti nel valore.
	 */
	private String toXPathLiteral(String value) {
		if(!value.contains("'"))
			return "'" + value + "'";
		if(!value.contains("\""))
			return "\"" + value + "\"";
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	/**
	 * @param param
	 * @return true se il parametro con codice
	 *  param appartiene al tag_id_tag altrimenti false 
	 */
	private boolean isATag(String param) {
		if(param.split("::").length == 2)
			return true;
		return false;
	}
	
	/**
	 * @param param
	 * @return true se il parametro con codice
	 *  param identifica un decode altrimenti false 
	 */
	private boolean isADecode(String param) {
		if(param.split("::").length == 3 && param.split("::")[0].equals("decode"))
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see eu.lordedor.serena.application.core.modules.DefaultModuleMethod#getName()
	 */
	public String getName() {
		return METHOD_NAME;
	}
}
