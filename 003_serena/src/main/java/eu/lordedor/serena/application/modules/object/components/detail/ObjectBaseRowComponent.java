package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 *
 * @brief Class which models the basic components of the detail_read
 *
 */
public class ObjectBaseRowComponent extends ObjectComponent{

    protected static final String COMPONENT_NAME = "base-row";

    /**
     * @brief Constructor
     * 
     * @param componentsPath the path of the components in the resources
     * @param data the data in XML Element
     * @param id the ID
     * @param interfaceItem the interface item
     * @param entityItem the entity item
     * @param request the HTTP request
     */
    public ObjectBaseRowComponent(String componentsPath, Element data, 
            String id, Element interfaceItem, Element entityItem, 
            HttpServletRequest request){
        super(componentsPath, data, id, interfaceItem, entityItem, 
                request, COMPONENT_NAME);
    }

    /* (non-Javadoc)
     * @see eu.lordedor.serena.application.modules.object.components.ObjectComponent#getContent()
     */
    @Override
	public String getContent(){
        String content = 
            ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
        String theValue = escapeHtml(this.getData().getText()).replace("\n", "<br />");
        
        if (isEmpty())
            return asEmpty(content);
        
        content = content.replace("@DATA@", theValue);
        content = content.replace("@NAME@", this.getData().getName());

        String label = 
            ComponentLibrary.getStringParam("detail", getInterfaceItem());
        if(ComponentLibrary.getBooleanParam("no_label", getInterfaceItem())){
           content= content.replace("@LABEL@", "");
        } else {
           content= content.replace("@LABEL@", label);
        }
        
        return content;
    }

    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
