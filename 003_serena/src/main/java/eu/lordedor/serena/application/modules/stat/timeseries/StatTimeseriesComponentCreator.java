/*
 * Supplies the components of the "stat" timeseries module: a container, a ground component for a
 * single field, and an instance component. Each is built with the components path from the
 * superclass plus the XML data, xpath and request passed in. None of the three create methods
 * consults subType, so each always returns the same component class.
 */
package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatTimeseriesComponentCreator extends ComponentCreator {
	private static final long serialVersionUID = 6527671718426372347L;
	private static final String DEFAULT_MODULE_NAME = "stat";

	public StatTimeseriesComponentCreator(String module,String method) {
		super(module, method);
	}

	/**
	 * The container renders the template at xpath inside its own constructor, so a composer
	 * failure surfaces from this call as a ComponentCreatorException.
	 */
	public PageComponent createContainerComponent(String subType, PageComposer pageComposer, DefaultTemplate template,
			Element data, String xpath, Element entityItem, Element interfaceItem, HttpServletRequest request)
			throws ComponentCreatorException {
		return new StatTimeseriesContainerComponent(getComponentsPath(), pageComposer, template, data, xpath,
				entityItem, interfaceItem, entityItem, interfaceItem, request);
	}

	/**
	 * The xpath becomes the ground component's id, and the type in entityItem decides which field
	 * renderer it wraps.
	 */
	public PageComponent createGroundComponent(String subType, Element data, String xpath, Element entityItem,
			Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException {
		return new StatTimeseriesGroundComponent(getComponentsPath(), data, xpath, entityItem, interfaceItem, request);

	}

	/**
	 * The instance component also renders its template while being constructed, so rendering
	 * errors are thrown here and not later from getContent.
	 */
	public PageComponent createInstanceComponent(String subType, PageComposer pageComposer,
			DefaultTemplate template, Element data, String xpath, Element interfaceBean, Element entityBean,
			Element interfaceNode, Element entityNode, HttpServletRequest request) throws ComponentCreatorException {
		return new StatTimeseriesInstanceComponent(getComponentsPath(), pageComposer, template, data, xpath, interfaceBean,
				entityBean, interfaceNode, entityNode, request);
	}

	/**
	 * "stat" is returned as the module name when no other name applies.
	 */
	public String getDefaultModuleName() {
		return DEFAULT_MODULE_NAME;
	}
}
