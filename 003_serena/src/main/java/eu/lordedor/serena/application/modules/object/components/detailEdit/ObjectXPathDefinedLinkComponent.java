package eu.lordedor.serena.application.modules.object.components.detailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Link n:1 defined by XPath where clause component.
 * 			
 */
public class ObjectXPathDefinedLinkComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectXPathDefinedLinkComponent {

	/**
	 * Returns "base-row" as this component's name in the detail-edit view, instead of a name of
	 * its own.
	 */
	public String getComponentName(){
		return "base-row";
	}

	/**
	 * Initialize component.
	 * @param componentsPath component's path
	 * @param data data element
	 * @param id entity id
	 * @param interfaceItem interface element
	 * @param entityItem entity element
	 * @param request
	 */
	public ObjectXPathDefinedLinkComponent(String componentsPath,Element data, String id,
			Element interfaceItem,Element entityItem, HttpServletRequest request) {
		// Only passes its arguments through. All rendering is inherited.
		super(componentsPath,data, id, interfaceItem,entityItem,request);
	}

}
