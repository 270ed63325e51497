package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 	@descrizione Componente 1-N che inizializza il componente "standard" di base 
 * 				 per mostrare una stringa come un link con parametri
 * 
 * 	Inserito il controllo sui permessi sulla classe di destinazione
 * 	Se non e' possibile leggere la classe non viene renderizzato
 * 	
 *
 */

public class ObjectLinkM_NComponent extends ObjectComponent {
	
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
	
	public ObjectLinkM_NComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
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
		//classe codominio
		String targetClass = ComponentLibrary.getStringXSerenaParam("class",getEntityItem());
		//conta quante istanze dei suoi codomini ho
		int codomainInstancesNumber = getData().elements(targetClass).size();
		String href = "";
		if(!readPermissionOnClass(targetClass)){
			return asEmpty(content);
		}
		
		
		
		switch(codomainInstancesNumber){
			case(0):
				try{
					Element parentInterfaceBean = BeanCache.getInstance().getEntityItem(getData().getParent().getName(), getData().getName());
					Element virtualList = parentInterfaceBean.element("xml").element("virtual");
					if(virtualList != null){
						href = ConstantsBaseLibrary.getBaseURL() + BASE_LINK_LIST.replace(MODULE_NAME_PARAM,getModuleName());
					}else{
						return "";
					}
				}catch(DocumentException e){
					return "";
				}
			break;
			case(1):
				href = ConstantsBaseLibrary.getBaseURL()+BASE_LINK_DETAIL.replace(MODULE_NAME_PARAM,getModuleName());
			break;
			default:
				href = ConstantsBaseLibrary.getBaseURL() + BASE_LINK_LIST.replace(MODULE_NAME_PARAM,getModuleName());
			break;
		}
		
		content = content.replace(HREF, href);
		//cardinalità
		content = content.replace(CARDINALITY,new Integer(codomainInstancesNumber).toString());
		//parametri: classe/_a_attributo/_c_classe/_a_attributo_dominio/_v_valore/_m_classe
		
		String targetAttribute = ComponentLibrary.getStringXSerenaParam("target",getEntityItem());
		String paramsStr = targetClass;
		paramsStr+="/_a_"+targetAttribute;
		paramsStr+="/_c_"+ComponentLibrary.getXSerenaParamClass(getEntityItem());
		String domainAttribute = ComponentLibrary.getStringParam("domain_from",getEntityItem());
		paramsStr += "/_a_"+domainAttribute;
		paramsStr += "/_v_"+getInstanceItem(domainAttribute).getText();
		paramsStr += "/_m_"+targetClass; 
		content = content.replace(PARAMS,paramsStr);
		content = content.replace("@NAME@", getData().getName());		
		//configurazione per popup
		String popup = ComponentLibrary.getStringParam("popup_list", getInterfaceItem());
		if(popup!=null && !popup.equals("")){
			content = content.replace(POPUP,"true");
			content = content.replace(POPUP_DIMENSIONS,popup);		
		}
		return content;
	}


}
