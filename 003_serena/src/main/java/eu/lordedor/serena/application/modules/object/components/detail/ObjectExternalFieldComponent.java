package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 *
 * Class which models the external field component of the detail_read
 *
 */
public class ObjectExternalFieldComponent extends ObjectComponent{

    private static final String COMPONENT_NAME = "base-row";
    private static final String LABEL          = "@LABEL@";
    private static final String DATA           = "@DATA@";

    /**
     * @brief Constructor
     *
     * @param componentsPath the path of the components in the resources
     * @param data the data in the XML Element
     * @param id the ID
     * @param interfaceItem the interface item
     * @param entityItem the entity item
     * @param request the HTTP request
     */
    public ObjectExternalFieldComponent(String componentsPath, Element data,
                                        String id, Element interfaceItem, Element entityItem,
                                        HttpServletRequest request) {
        super(componentsPath, data, id, interfaceItem, entityItem,
                request, COMPONENT_NAME);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see
     * eu.lordedor.serena.application.modules.object.components.ObjectComponent
     * #getContent()
     */
    @Override
    public String getContent(){
      String content
         = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
      content = content.replace(DATA, this.getData().getText());

      String label =
            ComponentLibrary.getStringParam("detail", getInterfaceItem());
      content = content.replace(LABEL, label);
      return content;

    }
}
