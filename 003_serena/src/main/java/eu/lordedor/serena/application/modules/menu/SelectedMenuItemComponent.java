/*
 * Renders like MenuItemComponent but uses "selected_menu_item" as its component name, which fills
 * the item class placeholder. MenuComponentCreator uses it for items whose "selected" text is "1".
 */
package eu.lordedor.serena.application.modules.menu;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class SelectedMenuItemComponent extends MenuItemComponent {

	private static final String COMPONENT_NAME="selected_menu_item";

	public SelectedMenuItemComponent(String componentsPath,
			PageComposer composer, DefaultTemplate template, Element data,
			String id, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		super(componentsPath, composer, template, data, id, entityItem,
				interfaceItem, request, COMPONENT_NAME);
	}

}
