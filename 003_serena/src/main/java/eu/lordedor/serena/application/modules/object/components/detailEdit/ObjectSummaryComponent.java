/*
 * Renders a label and value row from the data element's text, escaping the value for HTML.
 * getContent loads the skeleton named by getComponentName. The first constructor uses summary,
 * while the second lets callers reuse this rendering with another skeleton.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectSummaryComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "summary";
	private static final String LABEL = "@LABEL@";
	private static final String VALUE = "@VALUE@";

	public ObjectSummaryComponent(String componentsPath, Element data, String id,
						Element interfaceItem, Element entityItem, HttpServletRequest request) {

		this(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	public ObjectSummaryComponent(String componentsPath, Element data, String id,
						Element interfaceItem, Element entityItem, HttpServletRequest request, String componentName) {

		super(componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}

	@Override
	public String getContent() {

		String content = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), this.getComponentName());

		String label = ComponentLibrary.getStringParam("detail_edit", this.getInterfaceItem());
		String theValue = this.getData().getText();

		// An empty data text turns the whole row into an empty string, so nothing is shown.
		// Otherwise the label goes in as it is and only the value is escaped; for example, the
		// text 3 < 5 gives 3 &lt; 5 for @VALUE@.
		if (theValue.equals(""))
			content = "";
		else {
			content = content.replace(LABEL, label);
			content = content.replace(VALUE, escapeHtml(theValue));
		}

		return content;
	}

	/**
	 * Escapes the five HTML-special characters so the value is safe in element text and quoted
	 * attributes. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Existing entities are
	 * escaped again: "&amp;" becomes "&amp;amp;".
	 */
	private static String escapeHtml(String text) {
		// Sizing the builder to the input length avoids regrowth when no character needs escaping.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
