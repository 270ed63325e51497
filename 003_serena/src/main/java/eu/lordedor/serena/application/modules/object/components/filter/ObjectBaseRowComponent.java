package eu.lordedor.serena.application.modules.object.components.filter;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Text component.
 * 			
 */
public class ObjectBaseRowComponent extends ObjectComponent {

	/**	component name		 */

	private static final String COMPONENT_NAME="base-row";

// TAGS

	/**	component label		 */
	private static final String LABEL			= "@LABEL@";

	/**	component name		 */
	private static final String NAME			= "@NAME@";

	/**	component autocomplete		 */
	private static final String AUTOCOMPLETE			= "@AUTOCOMPLETE@";

	/**
	 * Initialize component.
	 * @param componentsPath component's path
	 * @param data data element
	 * @param id entity id
	 * @param interfaceItem interface element
	 * @param entityItem entity element
	 * @param request
	 */
	public ObjectBaseRowComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath,data,id,interfaceItem,entityItem,request,COMPONENT_NAME);

		// The whole page fragment is built once here. getContent only returns it.
		content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam(
				"filter",getInterfaceItem()
		);
		String name = ComponentLibrary.getStringParam(
				"name",getInterfaceItem()
		);

		content = content.replace(LABEL,label);
		content = content.replace(NAME,"KEY_" + name);

		// Reads back the field this component names "KEY_<name>", so the filter keeps its value
		// after submit.
		String prevVal = request.getParameter("KEY_" + name);

		// A missing parameter means nothing was submitted, and the placeholder is emptied. The '&'
		// is escaped first so later entities are not escaped twice.
		if(prevVal!= null) {
			// escape the submitted value before putting it back into the page
			prevVal = prevVal.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			content = content.replace("@VALUE@",prevVal);
		} else {
			content = content.replace("@VALUE@","");
		}

		String autocomplete = "";
		// Any exception, such as a missing filter element or autocomplete attribute, is swallowed.
		// Autocomplete then stays "" and the placeholder is removed.
		try {
			autocomplete = interfaceItem.element("filter").attribute("autocomplete").getValue();
			if(!"".equals(autocomplete)) {
				autocomplete = AUTOCOMPLETE_SKELETON.replace("@AUTO@",autocomplete);
			} else {
				// An empty attribute falls back to class and slot. For parent "person" and slot
				// "city" this gives @autocomplete="cls=person,slot=city".
				autocomplete = AUTOCOMPLETE_SKELETON.replace("@AUTO@",
						"cls=" + getData().getParent().getName() +
						",slot=" + getData().getName());
			}

		} catch(Exception e) {}

		content = content.replace(AUTOCOMPLETE,autocomplete);
	}

	/**
	 * Field initializers run right after super() and before the constructor body, so this "" never
	 * overwrites the content built above.
	 */
	private String content = "";

	/**	Return html code of component.	 * @return html code	 */
	public String getContent(){
		return content;
	}

	private static final String AUTOCOMPLETE_SKELETON = "@autocomplete=\"@AUTO@\"";

}
