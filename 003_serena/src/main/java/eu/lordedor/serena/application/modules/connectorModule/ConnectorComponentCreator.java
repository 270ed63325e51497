/*
 * Factory that the connector page composer uses to build its three component kinds. Container and
 * instance components render a nested template and wrap the output in a skeleton, while ground
 * components put a data element's text into their skeleton. Each creator passes the creator's own
 * components path, and none of them uses className.
 */
package eu.lordedor.serena.application.modules.connectorModule;

import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ConnectorComponentCreator extends ComponentCreator {
	private static final long serialVersionUID = -6898085243890126173L;
	private static final String DEFAULT_MODULE_NAME = "connector";
	
	
	public ConnectorComponentCreator(String module, String method) {
		super(module, method);
	}


	public PageComponent createContainerComponent(String className,
			PageComposer composer, 
			DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request)
			throws ComponentCreatorException {

		// No separate beans exist at this level, so entityItem and interfaceItem are passed again
		// in the bean positions.
		return new ConnectorContainerComponent (getComponentsPath(), composer, template, data, prefissoId,
				entityItem, interfaceItem, entityItem,  interfaceItem, request);		
	}

	public PageComponent createGroundComponent(String className, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		return new ConnectorGroundComponent(getComponentsPath(), data, prefissoId,
				entityItem, interfaceItem, request);
	}

	public PageComponent createInstanceComponent(String className,
			PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,
			Element entityBean, Element interfaceBean,
			HttpServletRequest request) throws ComponentCreatorException {
		// The composer and template are passed on so the instance component can render its nested
		// content at construction time.
		return new ConnectorInstanceComponent(getComponentsPath(), composer, template, data, prefissoId,
				entityItem, interfaceItem, entityBean,  interfaceBean, request);
	}

	/**
	 * Default module name under which this creator's components are looked up.
	 */
	public String getDefaultModuleName() {
		return DEFAULT_MODULE_NAME;
	}
}
