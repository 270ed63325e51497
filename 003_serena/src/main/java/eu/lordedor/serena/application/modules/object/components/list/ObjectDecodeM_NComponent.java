/*
 * Renders a cell by running a nested page composition over the data element. The
 * preloaded-N-M-deco skeleton is wrapped in a template and applied by a PageComposer backed by an
 * ObjectListComponentCreator in "list" mode. The composed output then gets the interface item's
 * label and the element name. The creator and composer are built once per instance in the
 * constructor and reused by every getContent call.
 */
package eu.lordedor.serena.application.modules.object.components.list;

import eu.lordedor.serena.application.modules.object.components.ObjectListComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectDecodeM_NComponent extends OldPageComponent {
	protected static final String NAME = "@NAME@";

	private static final String COMPONENT_NAME = "preloaded-N-M-deco";

	ComponentCreator ccreatorList;
	PageComposer myListPc;

	public ObjectDecodeM_NComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem,
			HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request,
				COMPONENT_NAME);
		// This constructor takes no module name, so the module name comes from whatever the
		// superclass constructor set.
		ccreatorList = new ObjectListComponentCreator(getModuleName(), "list");
		myListPc = new PageComposer(ccreatorList);
	}

	public String getContent() {
		ActiveTemplate content = new ActiveTemplate(ComponentLibrary
				.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME));

		try {
			String label = "";

			DefaultTemplate t = new DefaultTemplate("componente", content
					.getContenuto(), true);
			label = ComponentLibrary.getStringParam("list", getInterfaceItem());
			String ret = myListPc.applyTemplate(t, getData(), getRequest())
					.replace(ObjectLinkComponent.LABEL, label);
			// Done after composition, so @NAME@ markers produced by nested components are also
			// replaced with this element's name.
			ret = ret.replace(NAME, getData().getName());
			return ret;
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (PageComposerException e) {
			e.printStackTrace();
		}
		// On a template or composer error the stack trace is printed and the cell stays empty.
		return "";
	}
}
