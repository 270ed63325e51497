/*
 * Renders a container block of the selector page. The given composer applies the template to the
 * data under the id prefix, and the result is set into the "container" skeleton together with that
 * prefix. The finished markup is built once in the constructor, and getContent returns it
 * unchanged.
 */
package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class CrmSelectorContainerComponent extends ObjectComponent {

	private String contenuto;

	public CrmSelectorContainerComponent(String compPath, PageComposer pc,
			DefaultTemplate dt, Element originalDom, String prefissoId,
			Element entity, Element interfaceElement,
			HttpServletRequest request) throws ComponentCreatorException {
		super(compPath, originalDom, prefissoId, entity, interfaceElement,
				request, "");
		contenuto = "";
		try {

			String xmlDom = pc.applyTemplate(prefissoId, dt, originalDom, request);

			String skeleton = ComponentLibrary.getComponentSkeleton(
					getComponentsPath(), "container");

			// The prefix is filled before the rendered content is inserted, so any @PREFISSOID@
			// text inside the content itself stays as it is.
			skeleton = skeleton.replace("@PREFISSOID@", prefissoId);

			skeleton = skeleton.replace("@CONTENUTO@", xmlDom);

			contenuto = skeleton;

		} catch (PageComposerException pce) {

			throw new ComponentCreatorException("");
		}
	}

	@Override
	public String getContent() {

		return contenuto;

	}
}
