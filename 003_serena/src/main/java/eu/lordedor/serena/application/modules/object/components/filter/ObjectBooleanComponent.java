package eu.lordedor.serena.application.modules.object.components.filter;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Boolean component.
 * 			
 */
public class ObjectBooleanComponent extends ObjectComponent {

	/**	component name		 */
	private static final String COMPONENT_NAME="boolean";

	// TAGS
	/**	component label		 */
	private static final String LABEL			= "@LABEL@";

	/**	component name		 */
	private static final String NAME			= "@NAME@";

	/**
	 * Initialize component.
	 * @param componentsPath component's path
	 * @param data data element
	 * @param id entity id
	 * @param interfaceItem interface element
	 * @param entityItem entity element
	 * @param request
	 */
	public ObjectBooleanComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath,data,id,interfaceItem,entityItem,request,COMPONENT_NAME);
	}

	private String content = "";

	{
		// This instance initializer runs after super() and after the field initializer above, so
		// the components path and interface item are already set.
		content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam(
				"filter",getInterfaceItem()
		);

		// The field name comes from the data element's name, not from the interface "name" param.
		// No submitted value is restored.
		content = content.replace(NAME,"KEY_" + getData().getName());

		content = content.replace(LABEL,label);

	}


	/**	Return html code of component.	 * @return html code	 */
	public String getContent(){
		return content;
	}
}
