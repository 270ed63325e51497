package eu.lordedor.serena.application.modules.object.components.relationEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Class ObjectBaseCellComponent is used to return the cell content,
 * basically only the data.
 */
public class ObjectBaseCellComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "base-cell";

    private static final String LABEL = "@LABEL@";

	private static final String DATA = "@DATA@";

	/**
	 * Class ObjectBaseCellComponent constructor.
	 */
	public ObjectBaseCellComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
        super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	/**
	 * Gets the content of the component.
	 */
	public String getContent() {

		String content = ComponentLibrary.getComponentSkeleton(
				getComponentsPath(), COMPONENT_NAME);

		String theValue = getData().getText();

		// Empty text yields an empty string rather than an empty skeleton. Unlike the list cell,
		// long values are not cut.
		if (theValue.equals("")) {
			return "";
		}

		// The data is escaped before it is inserted, so Tom & Jerry becomes Tom &amp; Jerry.
		content = content.replace(DATA, escapeHtml(theValue));

		String label = ComponentLibrary.getStringParam("list", getInterfaceItem());

		content = content.replace(LABEL, label);

		return content;
	}

	/**
	 * Escapes &, <, >, double and single quote for HTML text and quoted attributes, and leaves
	 * other characters as they are.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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
