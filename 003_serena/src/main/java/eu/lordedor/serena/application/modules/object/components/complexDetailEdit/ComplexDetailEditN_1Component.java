/*
 * Renders the "rel_1_n" list for a relation field. It loads every record of the codomain class,
 * flags those already linked to the current data, and renders them with the template. The entity
 * item supplies the codomain. The related ids are the ID children under the field's data. Marking
 * happens on the fetched document before presentation preparation, so the template can read a
 * "selected" child on each linked record.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ComplexDetailEditN_1Component extends ComplexDetailEditComponent {
    private static final String COMPONENT_NAME = "rel_1_n";
    private static final String SELECTED_ATTRIBUTE = "selected";
    private static final String SELECTED_VALUE = "selected";

    /**
     * The shared bean cache, taken once when the component is built.
     */
    private BeanCache beanCache = BeanCache.getInstance();

    public ComplexDetailEditN_1Component(String moduleName, String componentsPath, Element data, String id, Element interfaceItem,
            Element entityItem, HttpServletRequest request) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
        try {
            PageComposer pagecomposer = new PageComposer(new BaseComponentCreator("common", "common", ""));
            Element item = beanCache.getEntityItem(data.getParent(), data.getName());
            // The codomain parameter names the target class. It serves as the child element name
            // of the relation data, as the template class and as the XPath step in the fetched
            // data.
            String target = ComponentLibrary.getStringParam("codomain", item);
            // Every ID of the target records already linked under this field's data.
            Collection<Element> values = (Collection) data.selectNodes("./" + target + "/ID");
            DefaultTemplate template = TemplateFactory.createTemplate(this.getComponentsPath() + "/" + COMPONENT_NAME, target, false,
                    false);
            Document query = QueryFactory.createQueryGet(template);
            // The query comes from the template itself, so it fetches all target records with the
            // fields the template needs.
            Document allData = ApplicationLibrary.getData(query, getRequest());
            for (Element value : values) {
                // Example: with target "city" and a linked ID 7, this finds
                // serena/service/city[ID=7] and appends <selected>selected</selected> to it. An id
                // with no matching record is ignored.
                Element itemSelected = (Element) allData.selectSingleNode("serena/service/" + target + "[ID=" + value.getText() + "]");
                if (itemSelected != null) {
                    Element selected = itemSelected.addElement(SELECTED_ATTRIBUTE);
                    selected.setText(SELECTED_VALUE);
                }
            }
            // The template is applied to the marked data, then the shared doReplacement fills this
            // component's id-based placeholders.
            content = pagecomposer.applyTemplate(template, ApplicationLibrary.prepareDataForPresentation(allData), request, id);
            content = this.doReplacement(content, id);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (PermissionException e) {
            e.printStackTrace();
        } catch (DataManagerException e) {
            e.printStackTrace();
        } catch (PageComposerException e) {
            e.printStackTrace();
        }

    }
}
