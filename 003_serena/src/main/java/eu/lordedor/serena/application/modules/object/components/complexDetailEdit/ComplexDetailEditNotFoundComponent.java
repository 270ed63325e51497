/*
 * Fallback output for a field with no matching component. It fills the "not-found" skeleton with
 * the escaped stored value and with the field's "detail" label, which gets a notice appended. It
 * also logs a warning that names the label.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditNotFoundComponent extends ComplexDetailEditComponent {
    private static final String COMPONENT_NAME = "not-found";
    private static final String LABEL = "@LABEL@";
    private static final String DATA = "@DATA@";
    private static final String MyOutputMessage = "(proper component not found)";

    public ComplexDetailEditNotFoundComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem,
            Element entityItem, HttpServletRequest request) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
        content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
        // The value is escaped before insertion, so stored markup is shown as text instead of
        // being parsed.
        content = content.replace(DATA, escapeHtml(getData().getText()));
        String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
        // The notice is appended straight after the label, with no separator.
        content = content.replace(LABEL, label + MyOutputMessage);
        LogService.getInstance().warn("ObjectNotFoundComponent for " + label);
    }

    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
