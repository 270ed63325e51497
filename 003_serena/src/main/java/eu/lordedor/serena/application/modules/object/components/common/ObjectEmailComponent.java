/*
 * Renders an email field. It loads the "email" skeleton, fills its data placeholder with the
 * HTML-escaped text of the data element, and fills its label placeholder with the interface item's
 * "detail" parameter.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectEmailComponent extends ObjectComponent {
	private static final String COMPONENT_NAME = "email";
	private static final String LABEL = "@LABEL@";
	private static final String DATA = "@DATA@";
	
	public ObjectEmailComponent(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	@Override
	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		// Empty data returns the inherited empty rendering of the skeleton, before the label is
		// looked up or any placeholder is filled.
		if (isEmpty()) return asEmpty(content);
		content = content.replace(DATA, escapeHtml(getData().getText()));
		String label = ComponentLibrary.getStringParam("detail",getInterfaceItem());
		content = content.replace(LABEL, label);
		return content;
	}

	/**
	 * Ampersands are replaced first so the entities added by the later replacements are not
	 * escaped a second time, and a null text becomes an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
