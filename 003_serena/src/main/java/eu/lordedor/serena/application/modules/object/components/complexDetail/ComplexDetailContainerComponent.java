/*
 * Wraps the output of a nested template in the container skeleton and computes everything once, in
 * the constructor. The PageComposer applies the given template to the data under the id prefix,
 * and getContent returns the stored result.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailContainerComponent extends ObjectComponent {
    private String contenuto = "";

    public ComplexDetailContainerComponent(String moduleName, String componentsPath, PageComposer composer,
            DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element anotherInterfaceItem,
            HttpServletRequest request) throws ComponentCreatorException {

        // The component name argument is empty; the skeleton is chosen instead by the literal
        // "container" below.
        super(moduleName, componentsPath, data, prefissoId, entityItem, anotherInterfaceItem, request, "");

        try {

            String innerContent = composer.applyTemplate(prefissoId, template, data, request);

            String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "container");

            // The prefix token is replaced before the inner content is inserted, so text of that
            // form inside the composed content is left untouched.
            skeleton = skeleton.replace("@PREFISSOID@", prefissoId);
            skeleton = skeleton.replace("@CONTENUTO@", innerContent);

            contenuto = skeleton;
        } catch (PageComposerException e) {

            // A failed composition aborts construction with an empty-message
            // ComponentCreatorException, so no object with partial content is created.
            throw new ComponentCreatorException("");
        }
    }

    @Override
    public String getContent() {
        return contenuto;
    }

}
