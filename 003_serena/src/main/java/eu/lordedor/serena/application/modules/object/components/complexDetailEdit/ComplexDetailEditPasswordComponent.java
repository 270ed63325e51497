/*
 * Fills the "password" skeleton's @VALUE@ with the stored value after HTML-escaping it.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditPasswordComponent extends ComplexDetailEditTraditionalComponent {
    private static final String COMPONENT_NAME = "password";

    private static final String VALUE = "@VALUE@";

    public ComplexDetailEditPasswordComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem,
            Element entityItem, HttpServletRequest request) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
        String theValue = getData().getText();
        // Escaping keeps quotes and angle brackets in the stored value from breaking the
        // skeleton's markup around @VALUE@. Since & is replaced first, the entities added later
        // are not escaped again.
        theValue = escapeHtml(theValue);
        content = content.replace(VALUE, theValue);
    }

    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
