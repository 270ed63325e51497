package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Costruisce il componente number
 * 
 *
 */


public class ObjectNumberComponent extends ObjectComponent {
	
	protected static final String COMPONENT_NAME = "number";
		
	/**
	 * 
	 * @param componentsPath path della directory dei componenti
	 * @param data dato da renderizzare
	 * @param id identificativo
	 * @param interfaceItem dalla configurazione dell'istanza
	 * @param entityItem dalla configurazione dell'entita
	 * @param request richiesta http corrente
	 * 
	 */
	
	
	
	public ObjectNumberComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id,interfaceItem,entityItem, request,COMPONENT_NAME);
		
	}
	
	
	@Override
	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		//value componente
		String theValue = ComponentLibrary.escapeHtml(getData().getText()).replace("\n","<br />");
		
		if(isEmpty()){
			return asEmpty(content); 
		}
	
		try	{
			Double f = new Double(theValue);
			DecimalFormat number = new DecimalFormat("#,###.##");
			theValue = number.format(f);
		}catch(Exception e){
			LogService.getInstance().warn("[ObjectPriceComponent]-> problems in formatting price: "+e);
		}
		
		content = content.replace("@DATA@", theValue);
		//label del componente: prendo il dettaglio dall'interfaceItem
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		content = content.replace("@NAME@", getData().getName());
		if(ComponentLibrary.getBooleanParam("no_label", getInterfaceItem())){
			content = content.replace("@LABEL@", "");
		}else{
			content = content.replace("@LABEL@", label);
		}
		
		return content;
	}

}
