/*
 * Renders an editor field of the detail edit form by filling the "editor" skeleton's label, name,
 * help, required and type-check placeholders from the interface and entity items. The stored text
 * is HTML-escaped before it is inserted as the value.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectEditorComponent extends ObjectComponent {
    private static final String COMPONENT_NAME = "editor";

    private static final String LABEL = "@LABEL@";

    private static final String NAME = "@NAME@";

    private static final String VALUE = "@VALUE@";
    
    private static final String NEEDED = "@NEEDED@";
    
    private static final String CHK_TYPE = "@CHK_TYPE@";
    
    private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
    
    private static final String CHK_NAME = "@CHK_NAME@";

    private static final String HELP = "@HELP@";
    
    /**
     * Constructor
     */
    public ObjectEditorComponent(String componentsPath, Element data,
            String id, Element interfaceItem, Element entityItem,
            HttpServletRequest request) {
        // Passes COMPONENT_NAME to ObjectComponent, unlike the decode components, which use their
        // common parent's constructor.
        super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
    }

    /**
     * Create content of component against specified Interface item and Entity
     * item
     */
    @Override
    public String getContent() {

        String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);

        String label = ComponentLibrary.getStringParam("detail_edit",
                getInterfaceItem());

        String name = ComponentLibrary.getStringParam("name", this.getInterfaceItem());
        
        String help = ComponentLibrary.getStringParam("detail_help", this.getInterfaceItem());
        // Missing help text blanks the placeholder, so it does not appear in the output.
        if (help != null) {
        	content = content.replace(HELP, help);
        } else {
        	content = content.replace(HELP, "");
        }
        
        // A required field gets the object-needed style and a true not-null check; otherwise it
        // gets object-optional and false.
        if (ComponentLibrary.getBooleanParam("needed", this.getInterfaceItem())) {
        	content = content.replace(NEEDED, "object-needed");
        	content = content.replace(CHK_NOT_NULL, "true");
        } else {
        	content = content.replace(NEEDED, "object-optional");
        	content = content.replace(CHK_NOT_NULL, "false");
        }
        content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
        content = content.replace(CHK_NAME, name);
        String theValue = getData().getText();
        
        content = content.replace(LABEL, label);
        // The input name carries the INP_ prefix and the check name does not, so "notes" yields
        // "INP_notes" and "notes".
        content = content.replace(NAME, "INP_" + name);        
        // Escaping keeps stored markup or quotes from breaking the skeleton's HTML.
        content = content.replace(VALUE, ComponentLibrary.escapeHtml(theValue));
        
        return content;
    }

}
