/*
 * Wraps the rendered children of a menu item in the "children" skeleton. The constructor renders
 * the template right away through the page composer and keeps the resulting text, so a composer
 * failure surfaces during construction as a ComponentCreatorException; getContent only substitutes
 * that text into the skeleton.
 */
package eu.lordedor.serena.application.modules.menu;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class MenuChildrenComponent extends OldPageComponent {

	private String innerContent="";
	
	public MenuChildrenComponent(String componentsPath, 
			PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		super(componentsPath, data, prefissoId, entityItem, interfaceItem, request, "");

		try {
			this.innerContent = composer.applyTemplate(prefissoId, template, data, request);
		} catch (PageComposerException e) {
			throw new ComponentCreatorException(e.getMessage(), e);
		}
	}

	@Override
	public String getContent() {
		// A null or empty rendering yields an empty string instead of an empty wrapper, so an item
		// without children adds no markup.
		if(null==this.innerContent || this.innerContent.equals("")) return "";
		String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "children");
		
		return skeleton.replace("@CONTENT@", this.innerContent);
	}
}
