/*
 * Renders a boolean list cell by choosing the boolean-true skeleton when the data text is exactly
 * "true" and boolean-false for any other non-empty text, then putting the element name into
 * @NAME@. Empty data is passed to asEmpty with an empty string.
 */
package eu.lordedor.serena.application.modules.object.components.list;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectBooleanComponent extends ObjectComponent {

	private static final String COMPONENT_NAME_NO = "boolean-false";
	private static final String COMPONENT_NAME_SI = "boolean-true";

    protected static final String NAME = "@NAME@";

    public ObjectBooleanComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
        // The component name is left empty because getContent picks the skeleton per value.
        super(componentsPath, data, id, interfaceItem, entityItem, request, "");
    }

    public String getContent() {
        String content = "";
        
		String theValue = getData().getText();
		
        if (isEmpty()) {
            return asEmpty(content);
        }
        
        String theName = getData().getName();
                    
		// Case-sensitive: "TRUE" or "1" render with the false skeleton.
		if (theValue.equals("true"))
		{
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME_SI);
		}
		else
		{
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME_NO);
		}
		
		content = content.replace(NAME, theName);
		
        return content;
    }
}
