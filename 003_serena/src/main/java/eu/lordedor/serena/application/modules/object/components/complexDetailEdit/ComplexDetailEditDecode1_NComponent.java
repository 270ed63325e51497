/*
 * Renders a decode-backed select for a field and fills the inherited content's @OPTIONS@
 * placeholder. A free field lists every decode of its class. A field that another field
 * "populates" lists only the decodes whose sd_parent matches the driving field's current value.
 * getPopulatedBy and isController both read the controller bean of the parent record. The
 * constructor uses them to pick the option source and to mark the field as a controller. Last, it
 * writes the link for editing this decode class.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsController;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ComplexDetailEditDecode1_NComponent extends ComplexDetailEditDecodeComponent {
    /**
     * Handed to the superclass as the component name, so the "decode" skeleton backs this
     * component.
     */
    protected static final String COMPONENT_NAME = "decode";

    private static final String DECODE_HREF_TAG = "@DECODE_HREF@";
    private static final String DECODE_EDIT_HREF = "?q=@MODULE@/detail_edit&amp;p=" +
            "_system_decode/_m__system_decode&amp;a=_a_sd_class/_v_@DECODE_CLASS@";


    public ComplexDetailEditDecode1_NComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem,
            Element entityItem, HttpServletRequest request) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
        String theValue = getData().getText();
        // An empty stored value falls back to the interface item's "default" parameter, when it
        // has one, so that value is preselected.
        if (theValue.equals("") && ComponentLibrary.getStringParam("default", getInterfaceItem()) != null) {
            theValue = ComponentLibrary.getStringParam("default", getInterfaceItem());
        }
        // The session must carry a LANGUAGE attribute, or toString fails here. Its lowercased
        // value keys every decode lookup below.
        String language = request.getSession().getAttribute("LANGUAGE").toString();
        language = language.toLowerCase();

        boolean isControlled = false;
        String populated_by = "";
        // A non-null result names the sibling field that drives this one, and turns on the
        // filtered branch.
        populated_by = getPopulatedBy();
        if (populated_by != null)
            isControlled = true;
        if (!isControlled) {
            // Free field: an empty option comes first, then every decode of the entity's
            // decode_class, with theValue marked selected.
            content = content.replace("@OPTIONS@", ObjectUtils.Get_empty_option(getData().getParent().getName()
                    , getData().getName()) + getOptions(theValue));
        } else {
            String options = "";
            String parent_value = null;
            // The driving value is read from the sibling element of the same record, relative to
            // this field's node.
            if (getData().selectSingleNode("../" + populated_by) != null)
                parent_value = getData().selectSingleNode("../" + populated_by).getText();
            if (parent_value != null && !"".equals(parent_value)) {
                String decodeClass = ComponentLibrary.getStringParam("decode_class", getEntityItem());
                try {
                    // The parent field's own decode_class turns its displayed value into a real
                    // decode id. The options are then limited to sd_parent equal to that id, and
                    // theValue is mapped through DecodingSystem to pick the selected entry.
                    String parent_decodeClass = BeanCache.getInstance().getEntityItem(getData().getParent().getName()
                            , populated_by).selectSingleNode("decode_class").getText();
                    options = ObjectUtils.getOptions(request, getData().getParent().getName(), getData().getName()
                            , "sd_parent", ObjectUtils.getDecodeRealId(request, language.toLowerCase(), parent_decodeClass
                                    , parent_value)
                            , DecodingSystem.getInstance().getValue(language.toLowerCase(), decodeClass, theValue));
                } catch (DocumentException e) {
                    // Each failure is logged and swapped for a lone empty option, so the select
                    // still renders.
                    options = optionsLoadFailed(e);
                } catch (PermissionException e) {
                    options = optionsLoadFailed(e);
                } catch (SerenaException e) {
                    options = optionsLoadFailed(e);
                }
            } else {
                // The driving field has no value yet, so nothing can be filtered and only the
                // empty option is offered.
                options = ObjectUtils.Get_empty_option(getData().getParent().getName(), getData().getName());
            }
            content = content.replace("@OPTIONS@", options);
        }
        //CONTROLLER
        if (isController()) {
            content = content.replace("@CONTROLLER@", "true");
            content = content.replace("@CLASS@", this.getData().getParent().getName());
        }
        String decodeHref = DECODE_EDIT_HREF;
        // The decode class comes from the entity item, the same source getOptions uses.
        decodeHref = decodeHref.replace("@DECODE_CLASS@", ComponentLibrary.getStringParam("decode_class", getEntityItem()));
        content = content.replace(DECODE_HREF_TAG, decodeHref);
    }

    /**
     * Logs the failure together with the field name and returns the empty option for the field.
     */
    private String optionsLoadFailed(Exception e) {
        LogService.getInstance().warn("[OBJECT_COMPONENT] Found error while loading options: "
                + getData().getName() + " - " + e);
        return ObjectUtils.Get_empty_option(getData().getParent().getName(), getData().getName());
    }

    /**
     * Returns the name of the item whose controls include a "populate" action that targets this
     * field. It returns null when there is none or when the controller bean cannot be loaded.
     * Example: item "country" has a controlled entry whose target slot is "region" and whose
     * action is "populate"; for the field "region" this returns "country".
     */
    protected String getPopulatedBy() {
        Element controller_bean = null;
        String populated_by = null;
        try {
            controller_bean = getControllerBean(getData().getParent().getName());
        } catch (DocumentException e) {
            LogService.getInstance().warn("[OBJECT_COMPONENT] Found error while searching Controller: "
                    + getData().getName());
            return null;
        }
        // Matches every controlled entry, under any item, whose target-slot child equals this
        // field's name.
        Collection<Element> col = (Collection) controller_bean.selectNodes(".//item/controls/controlled["
                + ConstantsController.TARGET_SLOT + "=\"" + getData().getName() + "\"]");
        for (Element el : col) {
            Element action = (Element) el.selectSingleNode("./action");
            if (action.getText().equals("populate")) {
                // From a controlled entry, ../../name climbs through controls to the owning item
                // and reads its name. The first "populate" match wins.
                populated_by = ((Element) el.selectSingleNode("../../name")).getText();
                break;
            }
        }
        return populated_by;
    }

    /**
     * True when the parent record's controller bean declares an item named like this field,
     * meaning its changes drive other fields. A lookup failure is logged and counts as false.
     */
    protected boolean isController() {
        Element controller_bean = null;
        try {
            controller_bean = getControllerBean(this.getData().getParent().getName());
        } catch (DocumentException e) {
            LogService.getInstance().warn("[OBJECT_COMPONENT] Found error while searching Controller: "
                    + this.getData().getParent().getName());
            return false;
        }

        Element controller = (Element) controller_bean.selectSingleNode(".//item[name=\"" + this.getData().getName() + "\"]");
        if (controller != null)
            return true;
        return false;
    }

}
