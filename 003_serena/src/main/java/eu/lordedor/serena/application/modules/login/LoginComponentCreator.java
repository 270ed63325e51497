/*
 * Component factory for the login pages. Container components render nothing, ground components
 * use the inherited flat component, and instance components become LoginInstanceComponents that
 * render their template through the given composer. getDefaultModuleName reports "login", while
 * CallMethod builds this creator for the "menu" module.
 */
package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class LoginComponentCreator extends ComponentCreator {

	private static final long serialVersionUID = 1263081238638496076L;

	private static final String DEFAULT_MODULE_NAME = "login"; 
	
	public LoginComponentCreator(String module, String method) {
		super(module, method);
	}

	/**
	 * Returns an EmptyComponent, so containers add no markup of their own around the login
	 * content.
	 */
	public PageComponent createContainerComponent(String className,
			PageComposer composer, DefaultTemplate template, Element data, String prefissoId,
			Element entityItem, Element interfaceItem, HttpServletRequest request)
			throws ComponentCreatorException {
		return new EmptyComponent();
	}

	public PageComponent createGroundComponent(String className, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		return createFlatComponent(className, data, prefissoId, entityItem, interfaceItem, request);
	}

	public PageComponent createInstanceComponent(String className,
			PageComposer composer, DefaultTemplate template, Element data, String prefissoId,
			Element entityItem, Element interfaceItem, Element entityBean,
			Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException {
		// entityBean and interfaceBean are not passed on; the component gets this creator's
		// components path instead.
		return new LoginInstanceComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, request);
	}

	public String getDefaultModuleName() {
		return DEFAULT_MODULE_NAME;
	}
}
