/*
 * Renders an n:1 link filter as a select list, building the HTML once in the constructor and
 * returning it from getContent. It fills the label and the "KEY_"-prefixed name into the "linkN-1"
 * skeleton. It then fills the options from the codomain class named in the entity item's
 * configuration.
 */
package eu.lordedor.serena.application.modules.object.components.filter;

import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Link n:1 component.
 * 			
 */
public class ObjectLinkN_1Component extends eu.lordedor.serena.application.modules.object.components.common.ObjectLinkN_1Component {

	private String content = "";

	/**
	 * Initialize component.
	 * @param componentsPath component's path
	 * @param data data element
	 * @param id entity id
	 * @param interfaceItem interface element
	 * @param entityItem entity element
	 * @param request
	 */
	public ObjectLinkN_1Component(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath,data, id, interfaceItem,entityItem,request);

		content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),"linkN-1");

		String label = ComponentLibrary.getStringParam(
				"filter",getInterfaceItem() 
		);

		String name = ComponentLibrary.getStringParam(
				"name",getInterfaceItem()
		);

		content = content.replace(LABEL,label);	
		content = content.replace(NAME,"KEY_" + name);

		String codomainClass = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());

		String prevVal = request.getParameter("KEY_" + name);
		// If the form was submitted with this field, the "any" option is left unselected and
		// getOptions receives the previous value. Otherwise the "any" option is selected and an
		// empty value is passed.
		if(prevVal != null) {

			content = content.replace(OPTIONS,
					ObjectUtils.Get_any_option(
							getData().getParent().getName(),
							getData().getName()) + getOptions(codomainClass, prevVal));
		} else {
			content = content.replace(OPTIONS,
					ObjectUtils.Get_selected_any_option(
							getData().getParent().getName(),
							getData().getName()) + getOptions(codomainClass,""));

		}
	}

	/**	Return html code of component.	 * @return html code	 */
	public String getContent(){
		return content;
	}
}
