/*
 * Shared base for select components whose options come from the _system_decode records of one
 * decode class. getXmlRequest builds a select query on sd_class. getOptionsDataResponse runs that
 * query; subclasses may override it to change how it runs. getOptions turns each returned
 * description into an option element and marks the one equal to the given value as selected.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class ComplexDetailEditDecodeComponent extends ComplexDetailEditTraditionalComponent {
    /**
     * Written into an option tag as its bare selected attribute.
     */
    protected static final String SELECTED = "selected";

    public ComplexDetailEditDecodeComponent(String moduleName, String componentsPath,
                                            Element data, String id,
                                            Element interfaceItem, Element entityItem,
                                            HttpServletRequest request, String componentName) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, componentName);
    }

    /**
     * Returns the concatenated option tags, or an empty string when the query yields nothing or
     * fails. Records without sd_description are skipped.
     */
    protected String getOptions(String selectedVal) {
        String decodeClass = ComponentLibrary.getStringParam("decode_class", getEntityItem());
        Document xmlRequest = getXmlRequest(decodeClass);
        String options = "";
        Document xmlResponse = null;
        try {
            xmlResponse = getOptionsDataResponse(xmlRequest);
            // A null response, for example after a permission refusal in getOptionsDataResponse,
            // gives no options.
            if (xmlResponse == null) {
                return options;
            }
            // @VALUE@ appears twice, so the description is both the submitted value and the
            // visible label.
            String optionTpl = "<option value=\"@VALUE@\" @SELECTED@>@VALUE@</option>";

            Element xmlResponseRootElement = xmlResponse.getRootElement();
            Collection<Element> elements = xmlResponseRootElement.element("service")
                    .elements("_system_decode");
            for (Element element : elements) {
                if (element.element("sd_description") != null) {
                    String decodeVal = element.elementText("sd_description");
                    // Only the newly appended option still holds @SELECTED@, because earlier ones
                    // were already resolved. So the replace on the whole string touches just this
                    // one. The comparison uses the raw description, not the escaped one.
                    options += optionTpl.replace("@VALUE@", escapeHtml(decodeVal));
                    if (selectedVal.equals(decodeVal)) {
                        options = options.replace("@SELECTED@", SELECTED);
                    } else {
                        options = options.replace("@SELECTED@", "");
                    }
                }
            }
            return options;
        } catch (DataManagerException e) {
            LogService.getInstance().error("[ObjectDecodeComponent] I cannot get decoding for " + decodeClass + ": " + e.getMessage());
        }
        return options;


    }

    /**
     * The default implementation uses the method getData to make the actual query
     * Could be overrided in order to use another method (for better performance for example)
     *
     * @param xmlRequest - XML request
     * @return XML response
     * @throws DataManagerException
     */
    protected Document getOptionsDataResponse(Document xmlRequest)
            throws DataManagerException {
        Document ret = null;
        try {
            // A PermissionException leaves ret null, which getOptions treats as no options.
            ret = ApplicationLibrary.getData(xmlRequest, getRequest());
        } catch (PermissionException e) {
        }
        return ret;
    }

    /**
     * Builds a select on _system_decode, one level deep, that returns ID, sd_value and
     * sd_description for every record whose sd_class equals decodeClass.
     */
    protected Document getXmlRequest(String decodeClass) {
        Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("fake",
                "get", "_system_decode");
        currentElement.addAttribute("operation", "select");
        currentElement.addAttribute("target", "?");
        currentElement.addAttribute("target-levels", "1");
        currentElement.addElement("ID");
        currentElement.addElement("sd_value");
        currentElement.addElement("sd_description");

        // inserisco le condizioni
        currentElement = currentElement.addElement("condition");
        // currentElement now points into the condition subtree, so sd_class becomes a filter
        // rather than a requested field.
        currentElement = currentElement.addElement("sd_class");
        currentElement.setText(decodeClass);

        // The element is deep in the tree, but getDocument returns the whole query document.
        return currentElement.getDocument();
    }

    /**
     * The & is replaced first, so the entities added by the later replacements are not escaped
     * again.
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
