/*
 * Component creator for the distribution filter form, deciding how each described piece of data is
 * shown. Only fields whose entity type is CAMPO_DECODIFICAN_1 get a widget, an
 * ObjectDecodeComponent. Every other field type yields an EmptyComponent. Instances render as
 * ObjectInstanceComponent, and containers are not supported. The target_class argument is never
 * consulted.
 */
package eu.lordedor.serena.application.modules.object.stat;

import eu.lordedor.serena.application.modules.object.components.ObjectComponentCreator;
import eu.lordedor.serena.application.modules.object.components.ObjectInstanceComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDecodeComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectFilterDistributionComponentCreator extends
ObjectComponentCreator {

	private static final long serialVersionUID = 3100672128502302505L;

	public ObjectFilterDistributionComponentCreator(String module, String method) {
		super(module, method);
	}

	public PageComponent createContainerComponent(String target_class,
			PageComposer composer, DefaultTemplate template, Element data,
			String prefixId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		// Every container request fails with UnsupportedOperationException, so a filter template
		// composed through this creator must not contain container data.
		throw new UnsupportedOperationException();
	}

	public PageComponent createInstanceComponent(String target_class,
			PageComposer composer, DefaultTemplate template, Element data,
			String prefixId, Element entityItem, Element interfaceItem,
			Element entityBean, Element interfaceBean, HttpServletRequest request)
			throws ComponentCreatorException {



		return new ObjectInstanceComponent(getComponentsPath(), composer, template, data, prefixId, entityItem, interfaceItem, entityBean, interfaceBean, request);
	}

	public PageComponent createGroundComponent(String target_class, Element data,
			String prefixId, Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException {

		// EmptyComponent is returned for every type except the single case below, so this method
		// never returns null.
		PageComponent result = new EmptyComponent();

		int type = ComponentLibrary.getIntParam("type",
				entityItem);

		switch (type) {
		case ConstantsEntityBean.CAMPO_DECODIFICAN_1: {
				// This constructor takes interfaceItem before entityItem, the reverse of this
				// method's own parameter order.
				result = new ObjectDecodeComponent(getComponentsPath(), data,
						prefixId, interfaceItem, entityItem, request);
			break;
		}


		}

		return result;
	}

}
