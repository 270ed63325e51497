/*
 * Renders a hidden form field by filling the NAME and VALUE placeholders of the "hidden" skeleton
 * with the interface item's name, prefixed with "INP_", and with the element's stored text or its
 * default.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

// Hidden component per a element of type HIDDEN

public class ObjectHiddenComponent extends ObjectComponent {

    protected static final String COMPONENT_NAME="hidden";

    private static final String NAME = "@NAME@";
    private static final String VALUE = "@VALUE@";

    
    public ObjectHiddenComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
        {
        super(componentsPath, data, id, interfaceItem, entityItem, request, ObjectHiddenComponent.COMPONENT_NAME);
        }
        
        
    public String getContent() {
        String  content=ComponentLibrary.getComponentSkeleton(this.getComponentsPath(),ObjectHiddenComponent.COMPONENT_NAME);
        String name = ComponentLibrary.getStringParam("name", this.getInterfaceItem());
        String theValue = this.getData().getText();
        // The default is used only when the stored text is exactly empty, so whitespace is kept as
        // a value; with no default param the value stays empty.
        if (theValue.equals("") && ComponentLibrary.getStringParam("default", this.getInterfaceItem())!=null)
   		    theValue = ComponentLibrary.getStringParam("default", this.getInterfaceItem());	
        // Double quotes become &quot; in stored and default values alike.
        theValue=theValue.replace("\"","&quot;");
        // The "INP_" prefix matches what getMyPrefix returns in the N-M filtered link component.
        content=content.replace(NAME,"INP_"+name);
        content=content.replace(VALUE,theValue);
        return(content);
        
    }
}
