/*
 * Adapts the common XPath-defined link component to the list view by reporting the list base-cell
 * skeleton as its component name. All construction arguments go unchanged to the common
 * superclass.
 */
package eu.lordedor.serena.application.modules.object.components.list;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectXPathDefinedLinkComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectXPathDefinedLinkComponent {

    public String getComponentName() {
        return ObjectBaseCellComponent.COMPONENT_NAME;
    }
    
    public ObjectXPathDefinedLinkComponent(String componentsPath, Element data, String id,
    Element interfaceItem, Element entityItem, HttpServletRequest request) {
	    super(componentsPath, data, id, interfaceItem, entityItem, request);
    }

}
