/*
 * Renders one instance block of the selector page in the same way as the container block. The
 * composer's output for the id prefix is placed into the "istance" skeleton, built once at
 * construction and returned by getContent. A composer failure ends construction with a
 * ComponentCreatorException that carries the failure's message.
 */
package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class CrmSelectorInstanceComponent extends OldPageComponent {

	private String contenuto;

	public CrmSelectorInstanceComponent(String compPath, PageComposer pc,
			DefaultTemplate dt, Element originalDom, String prefissoId,
			Element entity, // è l'elemento di entity che definisce la
							// relazione!!
			Element interfaceElement, Element entityTarget,
			Element interfaceTarget, HttpServletRequest request)
			throws ComponentCreatorException {

		super(compPath, originalDom, prefissoId, entity, interfaceElement,
				request, "");

		contenuto = "";
		try {

			String xmlDom = pc.applyTemplate(prefissoId, dt, originalDom, request);

			String skeleton = ComponentLibrary.getComponentSkeleton(
					getComponentsPath(), "istance");

			// This skeleton's prefix placeholder is @PREFISSO_ID@, with an underscore, unlike the
			// container skeleton's @PREFISSOID@. Filling it before the content keeps any
			// placeholders inside the content untouched.
			skeleton = skeleton.replace("@PREFISSO_ID@", prefissoId);

			skeleton = skeleton
					.replace("@TARGET_CLASS@", "TODO CLASSE");

			skeleton = skeleton.replace("@CONTENUTO@", xmlDom);

			contenuto = skeleton;

		} catch (PageComposerException pce) {

			throw new ComponentCreatorException(pce.getLocalizedMessage());
		}
	}

	@Override
	public String getContent() {

		return contenuto;

	}

}
