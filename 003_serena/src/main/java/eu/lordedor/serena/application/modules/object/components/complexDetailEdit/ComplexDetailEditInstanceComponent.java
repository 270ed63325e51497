/*
 * Wraps one instance of a complex detail edit in the "istance" skeleton. The constructor applies
 * the instance template to its data through the PageComposer, then places the result, the target
 * class title and the delete button into the skeleton. It also fixes the image path. The top-level
 * instance, whose data sits directly under "service", gets its id written in and no delete button.
 * getContent returns the finished markup.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditInstanceComponent extends ComplexDetailEditComponent {
    /**
     * Also the name of the skeleton loaded through ComponentLibrary.
     */
    public static final String COMPONENT_NAME = "istance";

    private static final String COMPONENT_MAIN_INSTANCE_ID_INPUT_NAME = "main_instance_id_input";
    private static final String COMPONENT_DEL_BUTTON_NAME = "del_button";

    private static final String ID_PARAM = "@ID@";
    private static final String PREFISSO_ID_PARAM = "@PREFISSO_ID@";
    private static final String INNER_CONTENT_PARAM = "@CONTENUTO@";
    private static final String MAIN_INSTANCE_ID_PARAM = "@MAIN_INSTANCE_ID@";
    private static final String DEL_BUTTON_PARAM = "@DEL_BUTTON@";
    private static final String PATH_IMMAGINI_PARAM = "@PATH_IMMAGINI@";
    private static final String TARGET_CLASS = "@TARGET_CLASS@";
    private static final String DESCRIPTION = "@DESCRIPTION@";

    /**
     * Holds the assembled markup that getContent returns, kept in this class's own field.
     */
    private String content;


    public ComplexDetailEditInstanceComponent(String moduleName, String componentsPath, PageComposer composer, DefaultTemplate template,
            Element data, String id, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean,
            HttpServletRequest request) throws ComponentCreatorException {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);

        try {
            // The template text is changed before composing, so the composed inner content carries
            // @tag_activation_flag@ instead of @ACTIVATION_FLAG@.
            template.setContenuto(template.getContenuto().replace("@ACTIVATION_FLAG@", "@tag_activation_flag@"));
            String innerContent = composer.applyTemplate(id, template, data, request);
            String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
            String delButton = null;

            // Only the top-level instance gets its @MAIN_INSTANCE_ID@ replaced by the id. Nested
            // instances keep that placeholder and get a delete button instead.
            if (isMainIstance(data)) {
                // Per l'istanza di testata non va generata nessuna inputbox nascosta
                innerContent = innerContent.replace(MAIN_INSTANCE_ID_PARAM, id);
                delButton = "";
            } else {
                delButton = createDelButton(id, data);
            }

            String targetClass = retriveTargetClass();
            skeleton = skeleton.replace(TARGET_CLASS, targetClass);
            skeleton = skeleton.replace(PREFISSO_ID_PARAM, id);
            skeleton = skeleton.replace(INNER_CONTENT_PARAM, innerContent);
            skeleton = skeleton.replace(DEL_BUTTON_PARAM, delButton);
            // The image path is a fixed literal, not derived from the module or the components
            // path.
            skeleton = skeleton.replace(PATH_IMMAGINI_PARAM, "/app/Template/metaAmbiente/img/");

            this.content = skeleton;

        } catch (PageComposerException e) {
            // Only the message is kept when the composer failure is rethrown as a creation
            // failure.
            throw (new ComponentCreatorException(e.getMessage()));
        }
    }

    /**
     * Follows the entity item's codomain to that class's interface bean and returns its
     * title_view. A missing title or any exception gives an empty string, so the placeholders are
     * always replaced.
     */
    private String retriveTargetClass() {
        try {
            String tclass = getEntityItem().elementText("codomain");
            tclass = BeanCache.getInstance().getInterfaceBean(tclass).elementText("title_view");
            if (tclass == null)
                return "";
            else
                return tclass;
        } catch (Exception e) {
            return "";
        }

    }

    @Override
    public String getContent() {
        return this.content;
    }

    private String createMainInstanceIdInput(String id) {
        String ret = null;
        ret = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_MAIN_INSTANCE_ID_INPUT_NAME);
        ret = ret.replace(ID_PARAM, id);

        return ret;
    }

    /**
     * Builds the "del_button" skeleton for this instance id and target class. The description
     * placeholder is left blank.
     */
    private String createDelButton(String id, Element data) {
        String ret = null;

        ret = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_DEL_BUTTON_NAME);
        ret = ret.replace(ID_PARAM, id);
        ret = ret.replace(TARGET_CLASS, retriveTargetClass());
        ret = ret.replace(DESCRIPTION, "");

        return ret;
    }

    /**
     * Top-level means the data element's parent is named "service".
     */
    private boolean isMainIstance(Element data) {
        return data.getParent().getName().equals("service");
    }
}
