package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * The distributed link component class
 *
 */
public class ObjectDistributedLinkComponent extends ObjectComponent{

    private static final String COMPONENT_NAME = "distributed_link";

    private static final String LABEL = "@LABEL@";
    private static final String TITLE_LABEL = "@TITLE_LABEL@";
    private static final String HREF =  "@OBJECT_DETAIL_LINK@";
    private static final String LINK_LABEL = "@LINK_LABEL@";

    private static final String MODULE_NAME_PARAM       = "@MODULE@";
    private static final String CLASS_PARAM             = "@CLASS@";
    private static final String ID_PARAM                = "@ID@";
    private static final String TARGET_ATTRIBUTE_PARAM  = "@TARGET_ATTRIBUTE@";
    private static final String TARGET_CLASS_PARAM      = "@TARGET_CLASS@";

    private static final String BASE_LINK_LIST = "?q=remote_@MODULE@/list/&amp;p=@TARGET_CLASS@/@TARGET_ATTRIBUTE@/_c_@CLASS@/_a_ID/_v_@ID@";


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
     */
    public ObjectDistributedLinkComponent(String moduleName, String componentsPath, Element data,
                                String id, Element interfaceItem, Element entityItem,
                                HttpServletRequest request)
    {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem,
                request, COMPONENT_NAME);
    }

    /**
     * Prendiamo il contenuto del componente distributed_link
     *
     *
     * @return String il contenuto modificato
     */
    @Override
    public String getContent(){

        String label =
                ComponentLibrary.getStringParam("detail", getInterfaceItem());
        String href = createHref();

        String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);

        content = content.replace(LABEL, label);
        content = content.replace(TITLE_LABEL, label);
        content = content.replace(LINK_LABEL, label);
        content = content.replace(HREF, href);
        return content;

    }

    /**
     *
     * @return the href to the list
     */
    private String createHref(){
        String className = getData().getParent().getName();
        String targetAttribute = getData().getName();
        String id = getData().getParent().elementText("ID");
        String targetClass = ComponentLibrary.getStringXSerenaParam("target", getEntityItem());

        String ret = ConstantsBaseLibrary.getBaseURL();
        ret = ret+BASE_LINK_LIST;

        ret = ret.replace(MODULE_NAME_PARAM, getModuleName());
        ret = ret.replace(CLASS_PARAM, className);
        ret = ret.replace(ID_PARAM, id);
        ret = ret.replace(TARGET_CLASS_PARAM, targetClass);
        ret = ret.replace(TARGET_ATTRIBUTE_PARAM, targetAttribute);

        return ret;

    }
}
