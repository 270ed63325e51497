/*
 * Renders a checkbox edit row. It fills the boolean skeleton's placeholders with the help text,
 * required markers, validation type and name, the label, a visible INP_ name and a hidden HID_
 * name. It then puts "checked" or nothing into @VALUE@, depending on the stored or default value.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectBooleanComponent extends ObjectComponent
{
	private static final String COMPONENT_NAME = "boolean";
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String NAME_HIDDEN = "@NAME_HIDDEN@";
	private static final String VALUE = "@VALUE@";
	private static final String CHECKED = "checked";
	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String CHK_NAME = "@CHK_NAME@";
	private static final String HELP = "@HELP@";

	public ObjectBooleanComponent(String componentsPath, Element data, 	String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
	{
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	@Override
	public String getContent()
	{
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), 	COMPONENT_NAME);
		String label = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		if(help != null){
			content = content.replace(HELP, help);
		}else{
			content = content.replace(HELP, "");
		}
		if(ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		}else{
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}
		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
		content = content.replace(CHK_NAME, name);
		content = content.replace(LABEL, label);
		content = content.replace(NAME, new StringBuilder("INP_").append(name).toString());
		// The hidden name HID_<name> and the visible INP_<name> are built from the same name
		// parameter.
		content = content.replace(NAME_HIDDEN, new StringBuilder("HID_").append(name).toString());
		boolean boolValue = false;
		// The value is read by two different rules. A default is used only when the stored text is
		// empty, and it counts as true only when it equals "1". Stored text goes through the
		// Boolean string constructor, which yields true only for "true" in any letter case. So a
		// stored "1", or an empty text with no default, leaves the box unchecked.
		String theValue = getData().getText();
		if (theValue.equals("") && (ComponentLibrary.getStringParam("default", getInterfaceItem()) != null)) {
			theValue = ComponentLibrary.getStringParam("default", getInterfaceItem());
			boolValue = theValue.equals("1");
		} else {
			boolValue = new Boolean(theValue);
		}
		if(boolValue){
			content = content.replace(VALUE, CHECKED);
		}else{
			content = content.replace(VALUE, "");
		}
		return content;
	}
}
