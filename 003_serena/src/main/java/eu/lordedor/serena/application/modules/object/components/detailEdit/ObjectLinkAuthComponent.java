/*
 * Renders the link from an object's detail-edit page to the edit page of its instance
 * authorization record. getContent loads the link1-N skeleton and fills the label, title,
 * link-text and help placeholders from the interface item. It then builds one detail_edit URL that
 * carries the instance's class and ID.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectLinkAuthComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "link1-N";
	private static final String LABEL = "@LABEL@";
	private static final String TITLE_LABEL = "@TITLE_LABEL@";
	private static final String LINK_LABEL = "@LINK_LABEL@";
	private static final String MODULE_NAME_PARAM = "@MODULE@";
	private static final String PARAMS = "@params@";
	private static final String BASE_LINK_DETAIL_EDIT = "?q=" + MODULE_NAME_PARAM + "/detail_edit&amp;p=" + PARAMS;
	private static final String HELP = "@HELP@";

	public ObjectLinkAuthComponent(String moduleName,
			String componentsPath, Element data, String id,
						Element interfaceItem, Element entityItem, HttpServletRequest request) {

		super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}

	@Override
	public String getContent() {

		String content = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), COMPONENT_NAME);

		// The same detail_edit label fills all three placeholders. A null label would make
		// String.replace throw, so the interface item needs that parameter.
		String label = ComponentLibrary.getStringParam("detail_edit", this.getInterfaceItem());
		content = content.replace(LABEL, label);
		content = content.replace(TITLE_LABEL, label);
		content = content.replace(LINK_LABEL, label);

		String thisClass = ComponentLibrary.getXSerenaParamClass(this.getEntityItem());
		String paramsStr1 = "_system_instance_auth";


		//help
		String help = ComponentLibrary.getStringParam("detail_help", this.getInterfaceItem());
		// A missing help text blanks the placeholder, so the literal @HELP@ never reaches the
		// page.
		if (help != null)
			content = content.replace(HELP, help);
		else
			content = content.replace(HELP, "");

		// Example: if getXSerenaParamClass gives Doc and the instance ID is 7, the a= value is
		// _a_sia_class/_v_Doc/_a_sia_instance/_v_7, next to p=_system_instance_auth.
		String paramsStr2 = "_a_sia_class";
		paramsStr2 += "/_v_" + thisClass;
		paramsStr2 += "/_a_sia_instance";
		//add instance id
		paramsStr2 += "/_v_" + this.getInstanceItem("ID").getText();

		//link to the detail edit page
		String tmpHref = ConstantsBaseLibrary.getBaseURL() + BASE_LINK_DETAIL_EDIT.replace(MODULE_NAME_PARAM, this.getModuleName());
		// The separator is written as "&amp;" because the href ends up inside HTML markup, like
		// the base link.
		tmpHref = tmpHref.replace(PARAMS, paramsStr1 + "&amp;" + "a" + "=" + paramsStr2);

		content = content.replace("@OBJECT_DETAIL_EDIT_LINK@", tmpHref);

		return content;
	}

}
