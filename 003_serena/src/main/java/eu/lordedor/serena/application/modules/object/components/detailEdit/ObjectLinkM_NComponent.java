/*
 * Renders an M-N relation field on a detail-edit page, either from the in-page select skeleton or
 * from the linkM-N skeleton. getContent picks the form from configuration and from
 * isAutoRecursive, then fills the shared placeholders: label, needed flag, help and popup size.
 * When the user may write the target class, it adds links to create a new target instance and to
 * edit the relation. getContentAsSelect builds the select from the data element's children and
 * asks for tree-shaped options when the class refers to itself.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectLinkM_NComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectLinkN_1Component {

	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String COMPONENT_NAME = "linkM-N";
	private static final String COMPONENT_NAME_FOR_SELECT = "linkM-N-inpage";
	private static final String LABEL = "@LABEL@";
	protected static final String NAME = "@NAME@";
	private static final String TITLE_LABEL = "@TITLE_LABEL@";
	private static final String LINK_LABEL = "@LINK_LABEL@";
	private static final String MODULE_NAME_PARAM = "@MODULE@";
	private static final String PARAMS = "@params@";
	private static final String BASE_LINK_RELATION_EDIT = "?q=" + MODULE_NAME_PARAM + "/relation_edit&amp;p=" + PARAMS;
	private static final String BASE_LINK_DETAIL_EDIT = "?q=" + MODULE_NAME_PARAM + "/detail_edit&amp;p=" + PARAMS;
	private static final String HELP = "@HELP@";

	public ObjectLinkM_NComponent(String moduleName,
			String componentsPath, Element data, String id,
						Element interfaceItem, Element entityItem, HttpServletRequest request) {

		super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request);
	}

	@Override
	public String getContent() {

		String targetClass = ComponentLibrary.getStringXSerenaParam("class", this.getEntityItem());

		boolean inNewPage = false;

		String content = "";

		// Any SerenaException while reading M_N_IN_NEW_PAGE leaves inNewPage false, so the select
		// form is the default; only the value 1 turns it off.
		try {
			inNewPage = ApplicationConfiguration.GetInstance().getParametro("M_N_IN_NEW_PAGE").equals("1");
		} catch (SerenaException e) {
		}

		try {
			/*
			 * da verificare SeDevoMostrarlo in una pagina nuova (inNewPage)
			 * oppure se e' autoricorsivo
			 */
			FatherAndSons fs = isAutoRecursive(targetClass);

			// A self-referencing class is always shown as a select, even when the configuration
			// asks for a new page, since the FatherAndSons result is used only on the select path.
			if (fs != null || !inNewPage) {
				content = this.getContentAsSelect(fs, targetClass);
			} else {

				content = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), COMPONENT_NAME);
			}
		} catch (SerenaException e) {

			// A failure while building either form drops the whole field: the error is logged and
			// an empty string is returned.
			LogService.getInstance().error("[ObjectLinkM_NComponent]" + "->" + e.getMessage());

			return "";
		}

		String label = ComponentLibrary.getStringParam("detail_edit", this.getInterfaceItem());
		content = content.replace(LABEL, label);
		content = content.replace(TITLE_LABEL, label);
		content = content.replace(LINK_LABEL, label);

		// The needed flag sets both markers together: object-needed with true, or object-optional
		// with false.
		if (ComponentLibrary.getBooleanParam("needed", this.getInterfaceItem())) {
			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		}
		else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}

		//help
		String help = ComponentLibrary.getStringParam("detail_help", this.getInterfaceItem());
		if (help != null)
			content = content.replace(HELP, help);
		else
			content = content.replace(HELP, "");

		//no link for new instance when the no-link-new attribute is set
		String no_new = ComponentLibrary.getAttributeValue("detail_edit", this.getInterfaceItem(), "no-link-new");

		//check if open the new instance into a popup
		String popup = ComponentLibrary.getStringParam("popup_detail_edit", this.getInterfaceItem());
		//valorizzo le dimensioni
		if(popup != null && !popup.equals("")){
			content = content.replace("@DIMENSIONS@", popup);
		}
		String targetAttribute = ComponentLibrary.getStringXSerenaParam("target", this.getEntityItem());

        String paramsStr1 = "";
        paramsStr1 += targetClass;
        paramsStr1 += "/_m_" + targetClass;

        String id = "";

        String domainAttribute = ComponentLibrary.getStringParam("domain_from", this.getEntityItem());

        // The domain value is read from the instance field named by domain_from. When that field
        // is empty, the literal @ID@ goes into the links as a placeholder.
        id = this.getInstanceItem(domainAttribute).getText();
        if (id.isEmpty()) id = "@ID@";

        //add link display
        String paramsStr2 = "_a_" + targetAttribute;
        paramsStr2 += "/_c_" + ComponentLibrary.getXSerenaParamClass(this.getEntityItem());
        paramsStr2 += "/_a_" + domainAttribute;
        paramsStr2 += "/_v_" + id;

        // paramsStr3 differs from paramsStr2 only in its first attribute: it uses the interface
        // item's name rather than the xSerena target attribute.
        String attrName = ComponentLibrary.getStringParam("name", this.getInterfaceItem());
        String paramsStr3 = "_a_" + attrName;
        paramsStr3 += "/_c_" + ComponentLibrary.getXSerenaParamClass(this.getEntityItem());
        paramsStr3 += "/_a_" + domainAttribute;
        paramsStr3 += "/_v_" + id;

        // Links and block markers are filled only when the user has write permission on the target
        // class and the no-link-new attribute is empty or missing; otherwise their placeholders
        // stay as they are.
        if (writePermissionOnClass(targetClass) && (no_new == null || no_new.isEmpty())) {

	        //Add a new object
	        String tmpHref = ConstantsBaseLibrary.getBaseURL() + BASE_LINK_RELATION_EDIT.replace(MODULE_NAME_PARAM, this.getModuleName());
	        // The relation_edit link carries both param sets:
	        // p=<class>/_m_<class>/<paramsStr2>&amp;a=<paramsStr3>.
	        tmpHref = tmpHref.replace(PARAMS, paramsStr1 + "/" + paramsStr2 + "&amp;" + "a" + "=" + paramsStr3);

	        content = content.replace("@OBJECT_RELATION_EDIT_LINK@", tmpHref);

	        //Add the value to the existing codomain

	        tmpHref = ConstantsBaseLibrary.getBaseURL() + BASE_LINK_DETAIL_EDIT.replace(MODULE_NAME_PARAM, this.getModuleName());
			tmpHref = tmpHref.replace(PARAMS, paramsStr1 + "&amp;" + "a" + "=" + paramsStr2);

	        // r=lnm is added only when the domain field already has a value, not when @ID@ stands
	        // in for it.
	        if (!this.getInstanceItem(domainAttribute).getText().isEmpty()) {
	            tmpHref += "&amp;r=lnm";
	        }

	        content = content.replace("@OBJECT_DETAIL_EDIT_LINK@", tmpHref);
	        // A popup value uncovers the popup variant of the new-instance block; otherwise the
	        // markers of the plain variant are removed.
	        if(popup != null && !popup.equals("")){

				content = content.replace("@BLOCK_BEGIN_NEW_POPUP@", "");
				content = content.replace("@BLOCK_END_NEW_POPUP@","");
			}
			else {

				content = content.replace("@BLOCK_BEGIN_NEW@", "");
				content = content.replace("@BLOCK_END_NEW@","");
			}

		}

		return content;
	}


	/**
	 * Builds the in-page select. The selected values are the codomain_to field of each child
	 * element of the data element. The option list gets an empty option in front, keyed by the
	 * parent element's name and the field name.
	 */
	public String getContentAsSelect(FatherAndSons fs, String targetClass) {
		//prendere template diverso!!
		String content = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), COMPONENT_NAME_FOR_SELECT);

		String attrName = ComponentLibrary.getStringParam("name", this.getInterfaceItem());
		content = content.replace(NAME, "INP_" + attrName);

		String codomainAttribute = ComponentLibrary.getStringParam("codomain_to", this.getEntityItem());
		List<Element> codomainInstances = this.getData().elements();

		ArrayList<String> selectedVals = new ArrayList<String> ();
		for (Element anInstance: codomainInstances) {
			selectedVals.add(anInstance.elementText(codomainAttribute));
		}

		String options = "";

		if (fs != null) {
			options = this.getOptionsAsTree(targetClass, selectedVals, fs);
		} else {
			options = this.getOptions(targetClass, selectedVals);
		}

		//prepend the empty option
		String name = ComponentLibrary.getStringParam("name", this.getInterfaceItem());
		options = ObjectUtils.Get_empty_option(this.getData().getParent().getName(), name) + options;

		content = content.replace("@OPTIONS@", options);
		return content;
	}
}
