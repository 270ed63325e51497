/*
 * Renders a single-value edit row by loading a skeleton and replacing its @...@ placeholders in
 * turn with the label, help text, required-state markers, a size attribute, the validation type
 * and name, and the HTML-escaped value. The prefixed input name INP_<name> goes into @NAME@, while
 * the bare name goes into @CHK_NAME@. The skeleton name comes from the constructor, so the same
 * filling steps run over any skeleton that holds these placeholders.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectBaseRowComponent extends ObjectComponent
{
	private static final String COMPONENT_NAME = "base-row";
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String VALUE = "@VALUE@";
	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String CHK_NAME = "@CHK_NAME@";
	private static final String SIZE = "@SIZE@";
	private static final String HELP = "@HELP@";

	public ObjectBaseRowComponent(
			String componentsPath, 
			Element data, 
			String id,
			Element interfaceItem, 
			Element entityItem,
			HttpServletRequest request
		)
	{
		this(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}
	
	/**
	 * Lets a caller choose the skeleton. getContent reads it through getComponentName, and the
	 * shorter constructor passes "base-row".
	 */
	public ObjectBaseRowComponent(
			String componentsPath, 
			Element data, 
			String id,
			Element interfaceItem, 
			Element entityItem, 
			HttpServletRequest request, 
			String componentName
		)
	{
		super(componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}

	@Override
	public String getContent()
	{
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), getComponentName());
		String label = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		if(help != null){
			content = content.replace(HELP, help);
		}else{
			content = content.replace(HELP, "");
		}
		// A needed field that is also a list-active field gets the marker "really-true" instead of
		// "true"; optional fields get "false".
		if(ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
			content = content.replace(NEEDED, "object-needed");
			if(ComponentLibrary.getBooleanParam("list_active_field", getInterfaceItem())) {
				content = content.replace(CHK_NOT_NULL, "really-true");
			}else{ 
				content = content.replace(CHK_NOT_NULL, "true");
			}
		}else{
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}
		if(help != null){
			content = content.replace(HELP, help);
		}else{
			content = content.replace(HELP, "");
		}
		String size = "";
		// A max_length of "40" becomes the attribute size="40", and an empty value leaves the
		// placeholder blank. If the parameter is null, length() throws and the empty catch
		// swallows it, so size stays null and the next line turns it into an empty string.
		try {
			size = ComponentLibrary.getStringParam("max_length", getInterfaceItem());
			if (size.length() != 0) size = new StringBuilder("size=\"").append(size).append("\"").toString();
		} catch (Exception e) {}
		if (size == null) size = "";
		content = content.replace(SIZE, size);
		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
		content = content.replace(CHK_NAME, name);
		String theValue = getData().getText();
		// The default replaces only an exactly empty stored value, and it is escaped the same way
		// as stored text.
		if (theValue.equals("") && (ComponentLibrary.getStringParam("default", getInterfaceItem()) != null)) {
			theValue = ComponentLibrary.getStringParam("default", getInterfaceItem());
		}
		theValue = escapeHtml(theValue);
		// String.replace rejects a null replacement, so the label, the name and the entity type
		// must all be present for rendering to finish.
		content = content.replace(LABEL, label);
		content = content.replace(NAME, new StringBuilder("INP_").append(name).toString());
		content = content.replace(VALUE, theValue);
		return content;
	}

	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
