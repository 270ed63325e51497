package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * <b>Descrizione:</b>
 * Componente che renderizza un link N-1 verso il dettaglio dell'istanza collegata.
 * Come testo del link usa i campi marcati come description_field nella
 * configurazione della classe di destinazione, altrimenti il label.
 * 	
 * 	Inserito il controllo sui permessi sulla classe di destinazione
 * 	Se non e' possibile leggere la classe non viene renderizzato
 * 	
 *
 */

public class ObjectLinkN_1Component extends ObjectComponent{
	
	private final static String COMPONENT_NAME = "N-1-link";
	private final static String LABEL = "@LABEL@";
	private final static String TITLE_LABEL = "@TITLE_LABEL@";	
	private final static String HREF= "@OBJECT_DETAIL_LINK@";	
	private final static String LINK_LABEL = "@LINK_LABEL@";		
	private final static String MODULE_NAME_PARAM = "@MODULE@";
	private final static String PARAMS = "@params@";
	private final static String BASE_LINK = "?q="+MODULE_NAME_PARAM+"/detail&amp;p="+PARAMS;
	private static final String XPATH_DESCRIPTION_FIELD = "./item[description_field = 1]";
	
	
	/**
	 * Costruttore del componente N-1-link
	 * 
	 * @param moduleName nome del modulo
	 * @param componentsPath path della direcory dei componenti (assoluto)
	 * @param data dato da renderizzare
	 * @param id identificativo	
	 * @param interfaceItem dalla configurazione dell'istanza
	 * @param entityItem dalla configurazione dell'entita
	 * @param request richiesta http corrente
	 */
	
	public ObjectLinkN_1Component(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(moduleName,componentsPath, data, id,interfaceItem,entityItem, request,COMPONENT_NAME);
	}
	
	/**
	 * Renderizza un N-1-link
	 * 
	 * @return String
	 */
	
	@Override
	public String getContent() {
		
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		//label componente
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		String href = ConstantsBaseLibrary.getBaseURL()+BASE_LINK.replace(MODULE_NAME_PARAM,getModuleName());
		content = content.replace(LABEL, label);
		content = content.replace(HREF, href);
		
		//parametri
		//classe codominio
		String targetClass = ComponentLibrary.getStringXSerenaParam("class",getEntityItem());
		Element targetClassNode = getData().element(targetClass);
		if(readPermissionOnClass(targetClass) && targetClassNode!=null){
			String valueToShow = "";
			try{
				Element interfaceAttributes = BeanCache.getInstance().getInterfaceBean(targetClass).element("attributes");
				List<Element> items = (List) interfaceAttributes.selectNodes(XPATH_DESCRIPTION_FIELD);
				for (Element item : items) {
					String itemToShow = item.elementText("name");
					String xpath_valore = "./"+itemToShow;
					valueToShow+=targetClassNode.selectSingleNode(xpath_valore).getText()+" ";
				}
				
			}catch(Exception e){
				LogService.getInstance().error("Problemi nella configurazione description field della classe"+targetClassNode.getName());
			}
			if(valueToShow.trim().equals("")){
				//value del link
				content = content.replace(TITLE_LABEL, label);
				content = content.replace(LINK_LABEL, label);
			}else{
				//value del link
				content = content.replace(TITLE_LABEL, ComponentLibrary.escapeHtml(valueToShow));
				content = content.replace(LINK_LABEL, ComponentLibrary.escapeHtml(valueToShow));
			}
			//attributo della classe codominio
			String codomainAttribute = ComponentLibrary.getStringParam("to",getEntityItem());
			
			Element codomainAttributeNode = targetClassNode.element(codomainAttribute);
			
			
			if(codomainAttributeNode==null){
				return "";
			}
			
			
			String codomainAttributeValue = codomainAttributeNode.getText();
			String paramsStr = targetClass;
			paramsStr+="/_a_"+codomainAttribute;
			paramsStr += "/_v_"+codomainAttributeValue;
			paramsStr += "/_m_"+targetClass; 
			
			content = content.replace(PARAMS,paramsStr);
			content = content.replace("@NAME@", getData().getName());		
			
			return content;
		}
		
		return asEmpty(content);
		
	}

}
