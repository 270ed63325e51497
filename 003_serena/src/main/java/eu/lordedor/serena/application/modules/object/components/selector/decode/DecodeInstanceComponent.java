/*
 * Renders one instance of a nested object. The composer applies the template to the data under the
 * given id, and the result is placed into the "istance" skeleton. This skeleton's id marker is
 * "@PREFISSO_ID@", with an underscore, unlike the container's "@PREFISSOID@".
 */
package eu.lordedor.serena.application.modules.object.components.selector.decode;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class DecodeInstanceComponent extends ObjectComponent {

	private String contenuto = "";

	public DecodeInstanceComponent(String componentsPath, PageComposer composer,
			DefaultTemplate template, Element data, String id, Element entityItem,
			Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException {

		super(componentsPath, data, id, entityItem, interfaceItem, request, "");

		try {
			String contenutoCorrente = composer.applyTemplate(id, template, data, request);
			String result = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), "istance");

			// The placeholders are filled before the rendered content is inserted, so markers
			// inside that content stay untouched.
			result = result.replace("@PREFISSO_ID@", id);

			result = result.replace("@TARGET_CLASS@", "TODO CLASSE");

			result = result.replace("@CONTENUTO@", contenutoCorrente);

			contenuto = result;
		} catch (PageComposerException ex) {
			// Unlike the container, this carries the composer's message into the
			// ComponentCreatorException.
			throw new ComponentCreatorException(ex.getLocalizedMessage());
		}

	}

	public String getContent() {
		return contenuto;
	}

}
