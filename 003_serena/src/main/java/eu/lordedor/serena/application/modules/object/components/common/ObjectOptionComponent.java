/*
 * Renders a single option from the "option" skeleton, using the data element's text as both its
 * value and its label.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectOptionComponent extends ObjectComponent {
	private static final String COMPONENT_NAME = "option";
	private static final String LABEL = "@LABEL@";
	private static final String VALUE = "@VALUE@";
	
	public ObjectOptionComponent(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	@Override
	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		//TODO: verificare se meglio escapare o meno
		content = content.replace(VALUE, escapeHtml(getData().getText()));
		content = content.replace(LABEL, escapeHtml(getData().getText()));
		return content;
	}

	/**
	 * The ampersand is replaced first so that "&lt;", "&quot;" and the rest are not escaped again.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
