/*
 * Renders a field through the "not-found" skeleton. The escaped data text fills the data
 * placeholder, and the label is the "detail" parameter with a fixed notice appended. A warning
 * naming the label is logged every time getContent runs.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectNotFoundComponent extends ObjectComponent {
	private static final String COMPONENT_NAME = "not-found";
	private static final String LABEL = "@LABEL@";
	private static final String DATA = "@DATA@";
	private static final String MyOutputMessage = "(proper component not found)";
	
	public ObjectNotFoundComponent(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	@Override
	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		content = content.replace(DATA, escapeHtml(getData().getText()));
		String label = ComponentLibrary.getStringParam("detail",getInterfaceItem());
		// The notice is appended without a space, so the label "Price" is shown as "Price(proper
		// component not found)".
		content = content.replace(LABEL, label+MyOutputMessage);
		LogService.getInstance().warn("ObjectNotFoundComponent for "+label);
		return content;
	}

	/**
	 * Ampersands go first so that the entities made afterwards stay intact; null becomes "".
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
