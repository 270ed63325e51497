/*
 * The data text is treated as the instance value. The input name becomes SEL_ID followed by that
 * value, and @CHECKED@ becomes "checked" when the selection vector given at construction contains
 * the value. Empty text returns "" before any placeholder is filled.
 */
package eu.lordedor.serena.application.modules.object.components.relationEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Class ObjectCheckCellComponent is used to return a check box cell,
 * checked when the instance is among the selected ones.
 */
public class ObjectCheckCellComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "check-cell";

	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String CHECKED = "@CHECKED@";
	
	private static final String CHECKED_VAL = "checked";
	
	/**
	 * Holds the caller's vector itself, not a copy, so later changes by the caller show up in the
	 * next getContent call.
	 */
	private Vector<String> selectedInstances=null;	
	
	/**
	 * Class ObjectCheckCellComponent constructor.
	 */
	public ObjectCheckCellComponent(String componentsPath, Element data,
            String id, Element interfaceItem, Element entityItem, HttpServletRequest request,
            Vector<String> theSelectedInstances) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
		selectedInstances = theSelectedInstances;
	}

	/**
	 * Gets the content of the component.
	 */
	public String getContent() {
		
		String content = ComponentLibrary.getComponentSkeleton(
				getComponentsPath(), COMPONENT_NAME);

		String theValue = getData().getText();

		if (theValue.equals("")) {
			return "";
		}

		// For value 42 the name is SEL_ID42; the whole name is escaped because it is built from
		// data text.
		content = content.replace(NAME, escapeHtml("SEL_ID"+theValue));

		String label = ComponentLibrary.getStringParam("list", getInterfaceItem());

		content = content.replace(LABEL, label);

		// Vector.contains compares with equals against the raw value, so a&b matches a selected
		// "a&b" even though its name reads SEL_IDa&amp;b.
		if(selectedInstances.contains(theValue))
		{
			content = content.replace(CHECKED, "checked");
		}
		else
		{
			content = content.replace(CHECKED, "");
		}

		return content;
	}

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
