package eu.lordedor.serena.application.modules.object.components.complexDetail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * This is the component creator for complex objects' detail
 */
public class ComplexDetailComponentCreator extends ObjectComponentCreator {

    /**
     * Fixed so serialized creators stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 7215968153894693714L;

    /**
     * Builds a creator from its own name and the name of the method it targets.
     */
    public ComplexDetailComponentCreator(String creator_name, String target_method_name) {
        super(creator_name, target_method_name);
    }

    /**
     * Constructor. Builds an object with the given names for default module,
     * target module, target method and class.
     * 
     * @param defaultModuleName
     *            the name of the default application module
     * @param moduleName
     *            the name of the target module
     * @param methodName
     *            the name of the target method
     * @param idString
     *            the name of the class
     */
    public ComplexDetailComponentCreator(String defaultModuleName, String moduleName, String methodName, String idString) {
        super(defaultModuleName, moduleName, methodName,idString);
    }

    /**
     * Produces the wrapper that applies the given template to the data and places the result in
     * the "container" skeleton.
     */
    public PageComponent createContainerComponent(
        String string, PageComposer composer,
            DefaultTemplate template, Element data, String prefissoId,
            Element entityItem, Element anotherInterfaceItem, HttpServletRequest request)
            throws ComponentCreatorException {

                return new ComplexDetailContainerComponent(this.getModuleName(),
                        this.getComponentsPath(), composer, template, data, prefissoId,
                        entityItem, anotherInterfaceItem, request);
    }


    /**
     * Produces a single base row for a plain value.
     */
    public PageComponent createGroundComponent(String string, Element data,
            String prefissoId, Element entityItem, Element anotherInterfaceItem,
            HttpServletRequest request) throws ComponentCreatorException {
        return new ComplexDetailGroundComponent(this.getModuleName(),
                this.getComponentsPath(), data, prefissoId, entityItem,
                anotherInterfaceItem, request);
    }

    /**
     * Produces the component for one instance. That component picks a fixed or a recursive
     * template from the slot type found in the bean cache.
     */
    public PageComponent createInstanceComponent(String string, PageComposer composer, 
            DefaultTemplate template, Element data, String prefissoId,
            Element entityItem, Element anotherInterfaceItem, Element anotherEntityBean, 
            Element anotherInterfaceBean, HttpServletRequest request) throws ComponentCreatorException {
        
        return new ComplexDetailInstanceComponent(this.getModuleName(),
                this.getComponentsPath(), composer, template, data, prefissoId,
                entityItem, anotherInterfaceItem, anotherEntityBean, anotherInterfaceBean, request);
    }
}
