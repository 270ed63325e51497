/*
 * Renders a checkbox field: the element's text decides whether @VALUE@ becomes "checked" or
 * nothing.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditBooleanComponent extends ComplexDetailEditTraditionalComponent{
	
	private static final String COMPONENT_NAME= "boolean";
	private static final String VALUE= "@VALUE@";
	private static final String CHECKED = "checked";
	
	public ComplexDetailEditBooleanComponent(String moduleName, String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request){
		super(moduleName, componentsPath, data,  id,  interfaceItem,  entityItem, request, COMPONENT_NAME);
		
		// Parsing gives true only for "true", in any letter case. Text such as "1", "yes" or an
		// empty string leaves the box unchecked.
		boolean theValue = new Boolean(getData().getText());
		if (theValue) {
			content = content.replace(VALUE, CHECKED);
		} else {
			content = content.replace(VALUE, "");
		}
	}

}
