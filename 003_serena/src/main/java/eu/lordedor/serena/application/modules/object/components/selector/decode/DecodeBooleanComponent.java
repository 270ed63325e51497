/*
 * Renders a read-only checkbox for a flag by filling the "boolean" skeleton. The data element's
 * text is used twice: escaped, it becomes the label, and parsed, it decides the checked state. The
 * interface item supplies the field name, the help and the "needed" flag, and the entity item
 * supplies the type written into the check placeholders. Everything is built in the constructor,
 * and getContent returns the result.
 */
package eu.lordedor.serena.application.modules.object.components.selector.decode;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Component che visualizza un flag y/n
 */
public class DecodeBooleanComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "boolean";
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String CLS = "@CLS@";
	private static final String VALUE = "@VALUE@";
	private static final String CHECKED ="checked";
	private static final String NEEDED = "@NEEDED@"; //required/optional
	private static final String CHK_TYPE = "@CHK_TYPE@"; //tipo/subtipo entity
	private static final String CHK_NOT_NULL= "@CHK_NOT_NULL@"; //flag check
	private static final String CHK_NAME= "@CHK_NAME@"; //nomecampo
	private static final String HELP = "@HELP@";

	String content = "";

	public DecodeBooleanComponent(String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request) {

		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);

		// If a sibling "classificazione" element is present, it prefixes the id: classificazione
		// "A" and id "flag" give "A::flag". Only the NAME placeholder sees this prefixed id,
		// because the superclass already received the plain one.
		Element classificazione = (Element)data.selectSingleNode("../classificazione");
		if (classificazione != null) {
			id = classificazione.getText() + "::" + id;
		}

		content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		String label = escapeHtml(data.getText());
		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		if (help != null)
			content = content.replace(HELP, help);
		else
			content = content.replace(HELP, "");
		//Se il ruolo cambia tra required/optional
		if (ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
			// The CSS class and the not-null check always change together. A needed field gets
			// object-needed and true, and an optional one gets object-optional and false.
			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		}else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}
		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
		content = content.replace(CHK_NAME, name);

		// new Boolean is true only for the text "true", in any letter case. Texts such as "y", "1"
		// or an empty string leave the box unchecked.
		boolean theValue = new Boolean(this.getData().getText()); 
		content = content.replace(LABEL, label);
		content = content.replace(NAME, id);

		if (theValue)
			content = content.replace(VALUE, CHECKED);
		else
			content = content.replace(VALUE, "");
	}

	public String getContent() {
		return content;
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
