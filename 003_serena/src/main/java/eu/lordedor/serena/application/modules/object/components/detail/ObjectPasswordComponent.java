package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Costruisce il componente password
 * 
 *
 */

public class ObjectPasswordComponent extends ObjectComponent {
	
	private final static String COMPONENT_NAME = "base-row";
	private final static String LABEL = "@LABEL@";
	private final static String DATA = "@DATA@";
	private final static String MASK = "********";
	
		
	/**
	 * 
	 * @param componentsPath path della directory dei componenti
	 * @param data dato da renderizzare
	 * @param id identificativo
	 * @param interfaceItem dalla configurazione dell'istanza
	 * @param entityItem dalla configurazione dell'entita
	 * @param request richiesta http corrente
	 */
	
	
	public ObjectPasswordComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id,interfaceItem,entityItem, request,COMPONENT_NAME);
		
	}
	
	@Override
	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		String theValue = getData().getText();
		String shownValue = (theValue == null || theValue.length() == 0) ? "" : MASK;
		content = content.replace(DATA, shownValue);
		//label del componente: prendo il dettaglio dall'interfaceItem
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		content = content.replace(LABEL, label);
		return content;
	}

}
