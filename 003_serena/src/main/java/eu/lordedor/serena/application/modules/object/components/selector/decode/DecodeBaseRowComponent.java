/*
 * Builds the HTML for one read-only row by filling the "base-row" skeleton. The label and help
 * come from the interface item's "detail" and "detail_help" parameters, the field name is the id,
 * and the value is the data element's text after HTML escaping. All the work happens in the
 * constructor, and getContent only returns the finished string.
 */
package eu.lordedor.serena.application.modules.object.components.selector.decode;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class DecodeBaseRowComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "base-row";
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String VALUE = "@VALUE@";

	private static final String HELP = "@HELP@";

	/**
	 * Field initializers run after the superclass constructor returns and before the constructor
	 * body below, so the skeleton is already loaded when the replacements start.
	 */
	private String contenuto = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);

	public DecodeBaseRowComponent(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request,
				COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		// A missing help text still clears the placeholder, so "@HELP@" never reaches the page.
		if (help != null)
			contenuto = contenuto.replace(HELP, help);
		else
			contenuto = contenuto.replace(HELP, "");
		String theValue = this.getData().getText();
		// Only the value is escaped. For example, "a<b & c" becomes "a&lt;b &amp; c".
		theValue = escapeHtml(theValue);
		contenuto = contenuto.replace(LABEL, label);
		contenuto = contenuto.replace(NAME, id);
		contenuto = contenuto.replace(VALUE, theValue);
	}

	public String getContent() {
		return contenuto;
	}

	/**
	 * "&" must be replaced first, otherwise the entities added by later steps would be escaped
	 * again ("<" would become "&amp;lt;").
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
