package eu.lordedor.serena.application.modules.object.components.filter;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Date component.
 * 			
 */
public class ObjectDateComponent extends ObjectComponent {

	/**	component name		 */
	private static final String COMPONENT_NAME="date";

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
	public ObjectDateComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath,data,id,interfaceItem,entityItem,request,COMPONENT_NAME);

		content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam(
				"filter",getInterfaceItem()
		);
		String name = ComponentLibrary.getStringParam(
				"name",getInterfaceItem()
		);

		content = content.replace(LABEL,label);
		content = content.replace(NAME,"KEY_" + name);

		// A date filter is a range with two fields. For name "born" they are KEY_born__FROM and
		// KEY_born__TO, each refilled from the request.
		String prevVal_from = request.getParameter("KEY_" + name + "__FROM");
		if(prevVal_from != null) {
			// escape the submitted value before putting it back into the page
			prevVal_from = prevVal_from.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			content = content.replace("@VALUE__FROM@",prevVal_from);
		} else {
			content = content.replace("@VALUE__FROM@","");
		}

		String prevVal_to = request.getParameter("KEY_" + name + "__TO");
		if(prevVal_to != null) {
			// Same escaping as FROM, with '&' first so entities are not escaped twice.
			prevVal_to = prevVal_to.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			content = content.replace("@VALUE__TO@",prevVal_to);
		} else {
			// No submitted upper bound leaves the field empty.
			content = content.replace("@VALUE__TO@","");
		}
	}
	/**
	 * Runs before the constructor body despite its position, so the built content is kept.
	 */
	private String content = "";

	/**	Return html code of component.	 * @return html code	 */
	public String getContent(){
		return content;
	}
}
