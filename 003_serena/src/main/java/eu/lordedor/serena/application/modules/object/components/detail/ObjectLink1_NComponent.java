/*
 * Builds the HTML for a one-to-many link in an object's detail view by filling the placeholders of
 * a skeleton loaded from the components directory. getContent takes the label from the interface
 * item and the target class from the entity item, counts the data element's children of that class
 * and picks a list or detail URL from that count. It then substitutes the module name, the count,
 * a parameter path and optional popup settings. If the target class cannot be read it returns
 * asEmpty(content); with no children and no "virtual" element it returns an empty string.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 
 * <b>Descrizione:</b>
 * Componente che renderizza un link mono-direzionale 1-N
 */


public class ObjectLink1_NComponent extends ObjectComponent {
	
	private final static String COMPONENT_NAME = "1-N-link";
	private final static String CARDINALITY = "@CARDINALITY@";
	private final static String TITLE_LABEL = "@TITLE_LABEL@";	
	private final static String HREF= "@OBJECT_DETAIL_LINK@";	
	private final static String LINK_LABEL = "@LINK_LABEL@";		
	private final static String MODULE_NAME_PARAM = "@MODULE@";
	private final static String PARAMS = "@params@";
	private final static String BASE_LINK_LIST = "?q="+MODULE_NAME_PARAM+"/list&amp;p="+PARAMS;
	private final static String BASE_LINK_DETAIL = "?q="+MODULE_NAME_PARAM+"/detail&amp;p="+PARAMS;
	private final static String POPUP = "@POPUP@";
	private final static String POPUP_DIMENSIONS = "@DIMENSIONS@";
	
	/**
	 * Costruttore del componente 1-N-link
	 * 
	 * @param moduleName nome del modulo
	 * @param componentsPath path della direcory dei componenti (assoluto)
	 * @param data dato da renderizzare
	 * @param id identificativo	
	 * @param interfaceItem dalla configurazione dell'istanza
	 * @param entityItem dalla configurazione dell'entita
	 * @param request richiesta http corrente
	 */
	
	public ObjectLink1_NComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(moduleName,componentsPath, data, id,interfaceItem,entityItem, request,COMPONENT_NAME);
	}
	
	/**
	 * Renderizza un 1-N-link
	 * @return String
	 */
	
	@Override
	public String getContent() {
		
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		//label componente
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		content = content.replace("@LABEL@", label);
		//value del link
		content = content.replace(TITLE_LABEL, label);
		content = content.replace(LINK_LABEL, label);		
		//value del name
		content = content.replace("@NAME@", getData().getName());
		//classe codominio
		String targetClass = ComponentLibrary.getStringXSerenaParam("class",getEntityItem());
		// Counts the data element's direct children named after the target class; this count
		// chooses the URL and fills @CARDINALITY@.
		int codomainInstancesNumber = getData().elements(targetClass).size();
		
		String href = ConstantsBaseLibrary.getBaseURL();
		String onCardinalityOneApplyBaseLinkTo = BASE_LINK_LIST;
		if(!readPermissionOnClass(targetClass)){
			return asEmpty(content);
		}
		
		switch(codomainInstancesNumber){
			case(0):
				try{
					// With no instances, the cached entity item of the parent is checked for
					// xml/virtual: if present the list link is still shown, otherwise nothing is
					// rendered.
					Element parentInterfaceBean = BeanCache.getInstance().getEntityItem(getData().getParent().getName(), getData().getName());
					Element virtualList = parentInterfaceBean.element("xml").element("virtual");
					if(virtualList != null){
						href+=onCardinalityOneApplyBaseLinkTo;
					}else{
						return "";
					}
				}catch(DocumentException ee){
					return "";
				}
			break;
			case(1):
				try {
					// A single instance goes to the list only when REL1_N_GOTO_LIST equals "1";
					// any other value, or a SerenaException, falls back to the detail URL.
					String onCardinalityOneApply = ApplicationConfiguration.GetInstance().getParametro("REL1_N_GOTO_LIST");
					onCardinalityOneApplyBaseLinkTo = onCardinalityOneApply.equals("1") ? BASE_LINK_LIST : BASE_LINK_DETAIL;
				} catch (SerenaException e) {					
					onCardinalityOneApplyBaseLinkTo = BASE_LINK_DETAIL;					
				}
				href+= onCardinalityOneApplyBaseLinkTo;
			break;
			default:
				// Two or more instances keep the list URL set above.
				href+=onCardinalityOneApplyBaseLinkTo;
			break;
		}
		
		
		//link al detail dell'oggetto
		href = href.replace(MODULE_NAME_PARAM,getModuleName());
		// The href must be inserted before the @params@ replacement, since the href itself carries
		// that placeholder.
		content = content.replace(HREF, href);
		//cardinalità
		content = content.replace(CARDINALITY,new Integer(codomainInstancesNumber).toString());
		//parametri
		// costruisco la stringa dei parametri: classe/_a_attributo/_v_valore/_m_classe
		
		String targetAttribute = ComponentLibrary.getStringParam("to",getEntityItem());
		String paramsStr = targetClass+"/";
		paramsStr+="_a_"+targetAttribute;
		String domainAttribute = ComponentLibrary.getStringParam("from",getEntityItem());
		
		// Example: class "order", "to" = "customer_id", "from" attribute with text 42 gives
		// "order/_a_customer_id/_v_42/_m_order".
		paramsStr+="/_v_"+getInstanceItem(domainAttribute).getText();
		paramsStr+="/_m_"+targetClass;
		
		content = content.replace(PARAMS,paramsStr);
		//configurazione per popup
		String popup = ComponentLibrary.getStringParam("popup_list", getInterfaceItem());
		// When popup_list is null or empty, the popup placeholders are left in the content
		// unreplaced.
		if(popup!=null && !popup.equals("")){
			content = content.replace(POPUP,"true");
			content = content.replace(POPUP_DIMENSIONS,popup);		
		}
		return content;
	}


}
