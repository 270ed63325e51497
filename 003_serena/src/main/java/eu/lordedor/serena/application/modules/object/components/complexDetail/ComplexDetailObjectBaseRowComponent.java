/*
 * Builds one label/value row of a complex detail from the base-row skeleton, filling it once in
 * the constructor; getContent returns the stored text. The label comes from the detail param, the
 * help text from detail_help, the name from the component id, and the value from the data
 * element's escaped text.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetail;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailObjectBaseRowComponent extends OldPageComponent {

    private static final String COMPONENT_NAME = "base-row";

    //key and local data
    private static final String LABEL = "@LABEL@";
    private static final String NAME = "@NAME@";
    private static final String VALUE = "@VALUE@";
    private static final String HELP = "@HELP@";
    private String contenuto;

    public ComplexDetailObjectBaseRowComponent(String componentsPath,
            Element data, String id, Element anotherInterfaceItem,
            Element entityItem, HttpServletRequest request) {

        super(componentsPath, data, id, anotherInterfaceItem, entityItem, request, COMPONENT_NAME);

        this.contenuto = ComponentLibrary.getComponentSkeleton(getComponentsPath(),
                COMPONENT_NAME);

        String label = ComponentLibrary.getStringParam("detail",
                getInterfaceItem());

        String help = ComponentLibrary.getStringParam("detail_help",
                getInterfaceItem());
        // A null help param becomes an empty string, so the help token never reaches the page.
        if (help != null)
            contenuto = contenuto.replace(HELP, help);
        else
            contenuto = contenuto.replace(HELP, "");

        String theValue = getData().getText();
        // Escaping keeps markup in stored values as text: "<b>" is shown literally as "&lt;b&gt;".
        theValue = escapeHtml(theValue);

        contenuto = contenuto.replace(LABEL, label);

        contenuto = contenuto.replace(NAME, id);

        // The value is substituted last, so tokens such as @LABEL@ that appear inside the data are
        // not replaced afterwards.
        contenuto = contenuto.replace(VALUE, theValue);
    }

    @Override
    public String getContent() {

        return contenuto;
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
