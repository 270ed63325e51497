/*
 * Renders a link field. It fills the "http" skeleton with the escaped link text and the interface
 * item's "detail" label, and renders nothing at all when the link text is empty.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectHttpComponent extends ObjectComponent {
	private static final String COMPONENT_NAME = "http";
	private static final String LABEL = "@LABEL@";
	private static final String DATA = "@DATA@";
	
	public ObjectHttpComponent(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	@Override
	public String getContent() {
	
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		String theLink = getData().getText();
		// An empty link yields "" rather than the skeleton, so no label appears either; the
		// skeleton already loaded is discarded.
		if (theLink.equals(""))
			return "";
		// Escaping changes a link such as "x?a=1&b=2" into "x?a=1&amp;b=2" before it enters the
		// markup.
		content = content.replace(DATA, escapeHtml(theLink));
		String label = ComponentLibrary.getStringParam("detail",getInterfaceItem());
		content = content.replace(LABEL, label);
		return content;
	}

	/**
	 * Ampersands go first so that "&lt;" and the other entities produced afterwards stay intact;
	 * null gives "".
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
