/*
 * Factory that turns each piece of described data into a decode component. Containers become
 * DecodeContainerComponent, single fields become DecodeGroundComponent, and instances become
 * DecodeInstanceComponent. Each method passes on the components path it inherits, together with
 * the data, id prefix, item descriptors and request. The className argument is never consulted.
 * The module and method names given to the constructor go straight to the superclass.
 */
package eu.lordedor.serena.application.modules.object.components.selector.decode;

import eu.lordedor.serena.application.modules.object.components.ObjectComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class DecodeComponentCreator extends ObjectComponentCreator {

	private static final long serialVersionUID = 7215968153894693714L;

	public DecodeComponentCreator(String module, String method){
		super(module, method);
	}
	
	public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template,
			Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request)
					throws ComponentCreatorException {
		// The composer and template are handed on so that the container can render its nested data
		// itself.
		return new DecodeContainerComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, request);
	}

	public PageComponent createGroundComponent(String className, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request)
					throws ComponentCreatorException {
		// The argument order matches DecodeGroundComponent's constructor, with entityItem before
		// interfaceItem.
		return new DecodeGroundComponent(getComponentsPath(), data, prefissoId, entityItem, interfaceItem, request);
	}

	public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request)
					throws ComponentCreatorException {
		return new DecodeInstanceComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean,request);
	}

}
