/*
 * Adapts the shared filtered n:m link component to the filter form: its two overrides supply the
 * "KEY_" input prefix and the "filter" method name, and construction goes straight to the
 * superclass.
 */
package eu.lordedor.serena.application.modules.object.components.filter;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectFilteredLinkN_MComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectFilteredLinkN_MComponent {
	public ObjectFilteredLinkN_MComponent(
			String moduleName,
			String componentsPath,
			Element data,
			String id, Element interfaceItem,
			Element entityItem, HttpServletRequest request
	) {
		super(moduleName,componentsPath,data, id, interfaceItem, entityItem, request);
	}

	protected String getMyPrefix(){
		return "KEY_";
	}
	
	protected String getMethodName(){
		return "filter";
	}
}
