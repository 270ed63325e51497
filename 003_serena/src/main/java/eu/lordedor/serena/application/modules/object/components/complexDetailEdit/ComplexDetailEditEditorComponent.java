/*
 * Fills the "editor" skeleton with the field's stored text.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditEditorComponent extends ComplexDetailEditTraditionalComponent {
    private static final String COMPONENT_NAME = "editor";

    private static final String VALUE = "@VALUE@";

    public ComplexDetailEditEditorComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem,
            Element entityItem, HttpServletRequest request) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
        String theValue = getData().getText();
        // The text goes in unescaped, and String.replace fills every @VALUE@ occurrence.
        content = content.replace(VALUE, theValue);
    }
}
