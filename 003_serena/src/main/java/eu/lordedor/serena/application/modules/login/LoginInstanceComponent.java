/*
 * Page component that renders its template through the composer once, at construction, and later
 * wraps that result in the "user_name" component skeleton from the components path.
 */
package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class LoginInstanceComponent extends OldPageComponent {

	private String innerContent = "";
	
	public LoginInstanceComponent(String componentsPath, PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId,
			Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException {
		super(componentsPath, data, prefissoId, entityItem, interfaceItem, request, "");
		try {
			// Composing here makes composer errors surface as a ComponentCreatorException while
			// the component is built, not later when getContent is called.
			innerContent = composer.applyTemplate(prefissoId, template, data, request);
		} catch (PageComposerException e) {
			throw new ComponentCreatorException(e.getMessage(), e);
		}
	}

	@Override
	public String getContent() {
		String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "user_name");
		// With an empty skeleton the rendered content is returned alone; otherwise the content
		// fills every @CONTENT@ in the skeleton.
		if(skeleton.length() == 0) {
			skeleton = innerContent;
		} else {
			skeleton = skeleton.replace("@CONTENT@", innerContent);
		}
		return skeleton;
	}
}
