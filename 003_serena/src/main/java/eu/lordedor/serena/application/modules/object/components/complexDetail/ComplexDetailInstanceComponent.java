package eu.lordedor.serena.application.modules.object.components.complexDetail;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * this component is used when it is necessary to use a recursive call from a
 * template for a single instance element
 * 
 * 
 */
public class ComplexDetailInstanceComponent extends OldPageComponent {

    private String contenuto = "";
    /**
     * Shared singleton cache used to look up the slot definition of the enclosing instance.
     */
    BeanCache beancache = BeanCache.getInstance();
    /**
     * name of the template file used for not preloaded instances
     */
    private static final String NOT_PRELOADED_INSTANCE_DETAIL = "notPreloadedInstanceDetail";

    /**
     * The slot definition is looked up by the grandparent's name (the instance) and the parent's
     * name (the slot). Without a parent, a grandparent or a cached definition, the passed template
     * is applied recursively. Slot types with no listed case render as an empty component.
     */
    public ComplexDetailInstanceComponent(String moduleName, String componentsPath, PageComposer composer,
            DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element anotherInterfaceItem,
            Element anotherEntityBean, Element anotherInterfaceBean, HttpServletRequest request)
            throws ComponentCreatorException {

        super(moduleName, componentsPath, data, prefissoId, entityItem, anotherInterfaceItem, request, "");

        // use type to know which template to use -> walk over data to find if anywhere
        // slot definition is present
        Element parentSlot = data.getParent();

        Element theInstance = null;
        Element itemSlot = null;

        if (parentSlot != null) {
            theInstance = parentSlot.getParent();
            if (theInstance != null) {
                try {
                    itemSlot = beancache.getEntityItem(theInstance.getName(), parentSlot.getName());
                } catch (DocumentException e) {
                    itemSlot = null;
                }
            }
        }
        if (itemSlot != null) {
            int type = ComponentLibrary.getIntParam("type", itemSlot);
            // Types 6, 7, 8 and 11 use the fixed template, and 13, 17, 18 and 19 recurse. Adding a
            // type here changes which template it gets.
            switch (type) {
                case ConstantsEntityBean.CAMPO_LINKN_1:
                case ConstantsEntityBean.CAMPO_LINK1_1:
                case ConstantsEntityBean.CAMPO_LINK1_N:
                case ConstantsEntityBean.CAMPO_LINKM_N:
                    contenuto = doNotUseRecursiveTemplate(composer, data, prefissoId, request);
                    break;
                case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
                case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
                case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
                case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
                    contenuto = useRecursiveTemplate(composer, template, data, prefissoId, request);
                    break;
                default:
                    contenuto = new EmptyComponent().getContent();
            }
        } else {
            contenuto = useRecursiveTemplate(composer, template, data, prefissoId, request);
        }

    }

    /**
     * This method uses a different (and fixed) template instead of the
     * passed one.
     * 
     * @param composer
     * @param data
     * @param prefissoId
     * @param request
     * @return
     */
    private String doNotUseRecursiveTemplate(PageComposer composer, Element data, String prefissoId,
            HttpServletRequest request) {

        // Template and composer errors are only printed and give an empty string. Unlike
        // useRecursiveTemplate, this method never throws.
        String innerContent = "";

        try {

            // The template path is the module name plus "/notPreloadedInstanceDetail", chosen by
            // the data element's name. For example, module "object" gives
            // "object/notPreloadedInstanceDetail".
            DefaultTemplate template = TemplateFactory.getTemplate(
                    this.getModuleName() + "/" + NOT_PRELOADED_INSTANCE_DETAIL, data.getName());

            /*
             * to do this is necessary to add a wrapper element above the
             * passed data element
             */
            Element dataToUse = DocumentHelper.createElement("service");
            // dom4j rejects adding an element that already has a parent. The copy leaves the
            // original in its own tree.
            dataToUse.add((Element) data.clone());

            innerContent = composer.applyTemplate(prefissoId, template, dataToUse, request);

        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (PageComposerException e) {
            e.printStackTrace();
        }

        return innerContent;
    }

    /**
     * this method will use the passed object template to proceed using a
     * recursive use of PageComposer interface
     * 
     * @param composer
     * @param template
     * @param data
     * @param prefissoId
     * @param request
     * @return
     * @throws ComponentCreatorException
     */
    private String useRecursiveTemplate(PageComposer composer, DefaultTemplate template, Element data,
            String prefissoId, HttpServletRequest request) throws ComponentCreatorException {

        // The output is wrapped in the "istance" skeleton, whose prefix placeholder is
        // "@PREFISSO_ID@" rather than the container's "@PREFISSOID@".
        try {
            String innerContent = composer.applyTemplate(prefissoId, template, data, request);
            String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(),
                    "istance");
            skeleton = skeleton.replace("@PREFISSO_ID@", prefissoId);
            skeleton = skeleton.replace("@TARGET_CLASS@", data.getName());
            skeleton = skeleton.replace("@CONTENUTO@", innerContent);
            return skeleton;

        } catch (PageComposerException e) {
            // Composer failures reach the caller with their localized message.
            throw new ComponentCreatorException(e.getLocalizedMessage());
        }
    }

    @Override
    public String getContent() {
        return contenuto;
    }

}
