/*
 * Adapts the common query-defined link component to the list view by reporting the list base-cell
 * skeleton as its component name and "list" from myMethodPARAM. The constructor passes every
 * argument straight to the common superclass.
 */
package eu.lordedor.serena.application.modules.object.components.list;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectQueryDefinedLinkComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectQueryDefinedLinkComponent {

    public String getComponentName() {
        return ObjectBaseCellComponent.COMPONENT_NAME;
    }
    
    public ObjectQueryDefinedLinkComponent(String componentsPath, Element data,
    String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
	    super(componentsPath, data, id, interfaceItem, entityItem, request);
    }
    
    public String myMethodPARAM(){
        return "list";
    }
}
