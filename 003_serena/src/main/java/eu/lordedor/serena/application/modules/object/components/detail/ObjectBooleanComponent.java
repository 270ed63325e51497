package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * classe per la visualizzazione di un campo di tipo boolean
 * all'interno del detail
 *
 */
public class ObjectBooleanComponent extends ObjectComponent{

	private static final String COMPONENT_NAME_TRUE = "boolean-true";
	private static final String COMPONENT_NAME_FALSE = "boolean-false";
	/**
	 * @param componentsPath
	 * @param data
	 * @param id
	 * @param interfaceItem
	 * @param entityItem
	 * @param request
	 */
	public ObjectBooleanComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem,
			HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, "");		
	}

	/**
	 * prendiamo il content a partire dai "boolean-true" e "boolean-false"
	 * settati nella building del detail
	 * 
	 * @return String il content modificato
	 */
	@Override
	public String getContent(){
		String content = "";
		if (getData().getText().equals("true"))
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME_TRUE); 
		else
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME_FALSE);
		
		String label = 
			ComponentLibrary.getStringParam("detail", getInterfaceItem());
		content= content.replace("@LABEL@", label);
		content = content.replace("@NAME@", this.getData().getName());
		return content;
	}
		
}
