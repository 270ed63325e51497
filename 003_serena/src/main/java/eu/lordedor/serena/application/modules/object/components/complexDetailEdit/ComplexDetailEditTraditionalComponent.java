package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * @brief Base class for tradizional arc
 */
public abstract class ComplexDetailEditTraditionalComponent extends ComplexDetailEditComponent {


    /**
     * @brief Constructor
     *
     * @param moduleName the module which plugs the component
     * @param componentsPath the path of the components in the resources
     * @param data the data in XML Element
     * @param id the ID
     * @param interfaceItem the interface item
     * @param entityItem the entity item
     * @param request the HTTP request
     * @param componentName   the component name
     */
    public ComplexDetailEditTraditionalComponent(String moduleName, String componentsPath, Element data,
                                                  String id, Element interfaceItem, Element entityItem,
                                                  HttpServletRequest request, String componentName){
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem,
                request, componentName);
        content = ComponentLibrary.getComponentSkeleton(getComponentsPath() ,
                getComponentName());
        content = doReplacement(content, id);
    }

    protected Element getControllerBean(String instanceName) throws DocumentException {
        return BeanCache.getInstance().getControllerBean(instanceName);
    }

}
