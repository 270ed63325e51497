/*
 * Chooses the component that renders each part of the menu tree for the page composer. Containers
 * become MenuChildrenComponent. Instances become a selected or a plain menu item, depending on the
 * "selected" flag that MenuModule.setUpSelectedItems writes. Ground fields are chosen by their
 * numeric "type" parameter: image fields and link fields get their own components, and every other
 * type falls back to the base creator's flat component.
 */
package eu.lordedor.serena.application.modules.menu;

import eu.lordedor.serena.application.modules.object.components.common.ObjectImageComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class MenuComponentCreator extends ComponentCreator {
	private static final long serialVersionUID = -5325029023283302987L;
	private static final String DEFAULT_MODULE_NAME = "menu";
	
	public MenuComponentCreator(String module, String method) {
		super(module, method);
	}

	public PageComponent createContainerComponent(String className,
			PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {

		// Every container in this module is rendered through the children wrapper, which renders
		// its template as soon as it is built.
		return new MenuChildrenComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, request);
	}

	public PageComponent createGroundComponent(String className, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {

		// The type is read from the entity item description, not from the data. A link value
		// therefore goes through MenuHrefComponent only when its field is declared as CAMPO_HTTP.
		int type = ComponentLibrary.getIntParam("type", entityItem);
		switch(type){
		case ConstantsEntityBean.CAMPO_IMMAGINE:
			return new ObjectImageComponent(getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request);
		case ConstantsEntityBean.CAMPO_HTTP:
			return new MenuHrefComponent(getModuleName(), getComponentsPath(), data, prefissoId, entityItem, interfaceItem, request);
		
		default:
			// Any other field type gets the base creator's flat rendering.
			return createFlatComponent(className, data, prefissoId, entityItem, interfaceItem, request);
		}
	}

	public PageComponent createInstanceComponent(String className,
			PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, Element entityBean,
			Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException {
		
		PageComponent ret = null;
		
		// The presence check comes first because elementText gives null for a missing element and
		// equals would then fail. Only the exact text "1", which setUpSelectedItems writes,
		// selects the item.
		if ((data.element("selected") != null) && (data.elementText("selected").equals("1"))) {
			ret = new SelectedMenuItemComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, request);
		} else {
			ret = new MenuItemComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, request);
		}
		
		return ret;
	}

	public String getDefaultModuleName() {
		return DEFAULT_MODULE_NAME;
	}

}
