/*
 * Wraps a nested block of data in the "container" skeleton. The composer first renders the data
 * with the template under the given id. That HTML then replaces "@CONTENUTO@", and the id replaces
 * "@PREFISSOID@".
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

public class DecodeContainerComponent extends ObjectComponent {

	private String contenuto = "";

	public DecodeContainerComponent(String componentsPath,
			PageComposer composer, DefaultTemplate template, Element data, String id,
			Element entityItem, Element interfaceItem, HttpServletRequest request)
					throws ComponentCreatorException {
		super(componentsPath, data, id, entityItem,
				interfaceItem, request, "");

		try {
			String contenutoCorrente = composer.applyTemplate(id, template, data, request);
			String result = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), "container");
			// The id is inserted before the nested HTML, so any "@PREFISSOID@" inside the nested
			// output is left as it is.
			result = result.replace("@PREFISSOID@", id);

			result = result.replace("@CONTENUTO@", contenutoCorrente);

			contenuto = result;
		} catch (PageComposerException ex) { 
			throw new ComponentCreatorException("");
		}

	}

	@Override
	public String getContent() {
		return contenuto;
	}

}
