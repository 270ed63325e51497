package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Text component.
 * 			
 */
public class ObjectTextComponent extends OldPageComponent {

	/**	component name		 */

	private static final String COMPONENT_NAME="text";

	// TAGS

	/**	component label		 */
	private static final String LABEL			= "@LABEL@";

	/**	component name		 */
	private static final String NAME			= "@NAME@";

	/**	field value		 */
	private static final String VALUE			= "@VALUE@";

	/**	field needed		 */
	private static final String NEEDED			= "@NEEDED@";

	/**	field check type		 */
	private static final String CHK_TYPE		= "@CHK_TYPE@";

	/**	field check not null		 */
	private static final String CHK_NOT_NULL	= "@CHK_NOT_NULL@";

	/**	field check name		 */
	private static final String CHK_NAME		= "@CHK_NAME@";

	/**	help text in component		 */
	private static final String HELP		= "@HELP@";


	/**
	 * Initialize component.
	 * @param componentsPath component's path
	 * @param data data element
	 * @param id entity id
	 * @param interfaceItem interface element
	 * @param entityItem entity element
	 * @param request
	 */
	public ObjectTextComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath,data,id,interfaceItem,entityItem,request, COMPONENT_NAME);
	}

	/**	Return html code of component.	 * @return html code	 */
	public String getContent(){
		// The skeleton is reloaded on every call, so each call starts again from fresh
		// placeholders.
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam(
				"detail_edit",getInterfaceItem()
		);
		String name = ComponentLibrary.getStringParam(
				"name",getInterfaceItem()
		);
		String help = ComponentLibrary.getStringParam(
				"detail_help",getInterfaceItem()
		);

		if(help != null) {
			content = content.replace(HELP,help);
		} else {
			content = content.replace(HELP,"");
		}

		// Each branch fills both NEEDED and CHK_NOT_NULL. "really-true" is used only when the
		// field is needed and list_active_field is also set.
		if(ComponentLibrary.getBooleanParam("needed", getInterfaceItem())) {
			content = content.replace(NEEDED,"object-needed");
			if(ComponentLibrary.getBooleanParam("list_active_field", getInterfaceItem())) {
				content = content.replace(CHK_NOT_NULL,"really-true");
			} else {
				content = content.replace(CHK_NOT_NULL,"true");
			}
		} else {
			content = content.replace(NEEDED,"object-optional");
			content = content.replace(CHK_NOT_NULL,"false");
		}

		if(help != null) {
			content = content.replace(HELP,help);
		} else {
			content = content.replace(HELP,"");
		}


		// The check type comes from the entity item, not from the interface item like the other
		// params.
		content = content.replace(CHK_TYPE,ComponentLibrary.getStringParam("type", getEntityItem()));

		// CHK_NAME gets the bare name, while NAME below gets the "INP_" prefix.
		content = content.replace(CHK_NAME,name);


		String theValue = getData().getText();
		// '&' must be escaped first. Otherwise the '&' of later entities would be escaped again:
		// "a<b" would end as "a&amp;lt;b" instead of "a&lt;b".
		theValue = theValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

		content = content.replace(LABEL,label);
		content = content.replace(NAME,"INP_" + name);
		// VALUE is filled last, so placeholder-like text inside the stored value is never
		// substituted.
		content = content.replace(VALUE,theValue);

		return content;
	}
}
