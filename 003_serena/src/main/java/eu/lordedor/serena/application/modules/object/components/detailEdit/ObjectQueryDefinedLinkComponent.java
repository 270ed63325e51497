/*
 * Adapts the common query-defined link component to detail-edit pages by overriding two hooks: the
 * component name base-row and the string detail_edit returned by myMethodPARAM. Everything else is
 * inherited.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectQueryDefinedLinkComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectQueryDefinedLinkComponent {

	@Override
	public String getComponentName() {
		return "base-row";
	}

	@Override
	public String myMethodPARAM() {
		return "detail_edit";
	}

	public ObjectQueryDefinedLinkComponent(String componentsPath, Element data, String id,
							Element interfaceItem, Element entityItem, HttpServletRequest request) {

		super(componentsPath, data, id, interfaceItem, entityItem, request);
	}
}
