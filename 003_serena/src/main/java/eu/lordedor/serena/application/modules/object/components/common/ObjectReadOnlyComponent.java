/*
 * Renders one field of an instance as display-only text, or as a hidden default value when the
 * field is empty. getContent picks between two skeletons. With text in the data element, it fills
 * the read-only skeleton with the escaped text and a label. With empty text, it falls back to the
 * default param and, if that exists, fills the hidden skeleton; with neither, it renders nothing.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * It displays a text value. 
 *
 */
public class ObjectReadOnlyComponent extends ObjectComponent {
    private static final String COMPONENT_NAME = "read-only";

    private static final String HIDDEN_COMPONENT_NAME = "hidden";
    
    //key and local data
    private static final String LABEL = "@LABEL@";
    private static final String NAME = "@NAME@";
    private static final String DATA = "@DATA@";
    
        public ObjectReadOnlyComponent(String componentsPath, Element data, String id, Element anotherInterfaceItem, Element entityItem, HttpServletRequest request) {
        super(componentsPath, data, id, anotherInterfaceItem, entityItem, request, COMPONENT_NAME);
    }

        public String getContent() {
            String content = null;
            String theValue = getData().getText();

            // An empty field without a default yields "", so no input at all is emitted.
            if (theValue.equals("")) {
                // see if default value is available
                String defValue =  ComponentLibrary.getStringParam(
                        "default", getInterfaceItem());
                if ("".equals(defValue)) {
                    return "";
                }
                content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), HIDDEN_COMPONENT_NAME);
                
                // The hidden field is named INP_ plus the name param, while the visible branch
                // uses INP_ plus the class name.
                content = content.replace("@NAME@", "INP_"+ComponentLibrary.getStringParam("name", getInterfaceItem()));
                
                content = content.replace("@DATA@", defValue);
            } else {        
                content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
                
                content = content.replace("@NAME@", "INP_"+getClassName());
                
                // The instance's own text is escaped, so "a<b" is shown as "a&lt;b".
                content = content.replace("@DATA@", escapeHtml(theValue));
                
                // The label prefers the detail param and falls back to the label param when detail
                // is null or empty.
                String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
                if (label == null || label.isEmpty()) {
                    label =  ComponentLibrary.getStringParam("label", getInterfaceItem());
                }
                
                content = content.replace("@LABEL@", label);
            }
        
        return content;
    }

        /**
         * Replacing "&" first keeps the output single-escaped: Tom & "Jerry" becomes Tom &amp;
         * &quot;Jerry&quot;.
         */
        private static String escapeHtml(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }


}
