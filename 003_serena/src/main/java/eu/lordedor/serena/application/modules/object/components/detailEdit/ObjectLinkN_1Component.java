/*
 * Renders an N-1 relation field on a detail-edit page as a select, with an optional link to create
 * a new instance of the target class. getContent fills the linkN-1 skeleton from interface and
 * entity parameters and finds the currently linked ID in the data element. It builds the options
 * either from the whole codomain class or, when the field is populated_by another field, from
 * ObjectUtils filtered by that field's current value. The request kept by the constructor is used
 * only for that filtered lookup.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ObjectLinkN_1Component extends eu.lordedor.serena.application.modules.object.components.common.ObjectLinkN_1Component {

	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String CHK_NAME = "@CHK_NAME@";
	private static final String BASE_LINK_DETAIL_EDIT = "?q=@MODULE@/detail_edit&amp;p=@params@";
	private static final String PARAMS = "@params@";
	private static final String HELP = "@HELP@";
	private HttpServletRequest request = null;

	public ObjectLinkN_1Component(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {

		super(componentsPath, data, id, interfaceItem, entityItem,  request);
		this.request = request;
	}

	@Override
	public String getContent() {

		String content = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), "linkN-1");
		String label = ComponentLibrary.getStringParam("detail_edit", this.getInterfaceItem());
		String name = ComponentLibrary.getStringParam("name", this.getInterfaceItem());

		//help
		String help = ComponentLibrary.getStringParam("detail_help", this.getInterfaceItem());

		//check if open the new instance into a popup
		String popup = ComponentLibrary.getStringParam("popup_detail_edit", this.getInterfaceItem());

		//no link for new instance when the no-link-new attribute is set
		String no_new = ComponentLibrary.getAttributeValue("detail_edit", this.getInterfaceItem(), "no-link-new");

		//valorizzo le dimensioni
		if(popup != null && !popup.equals("")){
			content = content.replace("@DIMENSIONS@", popup);
		}

		if (help != null) {
			content = content.replace(HELP, help);
		} else {
			content = content.replace(HELP, "");
		}

		// needed sets both markers together: object-needed with true, or object-optional with
		// false.
		if (ComponentLibrary.getBooleanParam("needed", this.getInterfaceItem())) {
			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		}	else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}
		// @CHK_TYPE@ takes the entity item's type parameter and @CHK_NAME@ the bare field name,
		// while @NAME@ gets the INP_ prefix.
		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", this.getEntityItem()));
		content = content.replace(CHK_NAME, name);

		content = content.replace("@LABEL@", label);
		content = content.replace("@NAME@", "INP_" + name);
		// @CLASS@ gets the name of the data element's parent, the same name that keys the empty
		// option.
		content = content.replace("@CLASS@", this.getData().getParent().getName());

		// @CONTROLLER@ becomes the text true or false, as isController decides.
		if (this.isController()) {
			content = content.replace("@CONTROLLER@", "true");
		}	else {
			content = content.replace("@CONTROLLER@", "false");
		}

		//cerco l'id dell'elemento xSerena della classe di codominio
		String theValue = "";
			// The selected value is the text of the first ID below the data's child named after
			// the codomain class. Any exception, such as a missing child, leaves it as the empty
			// string.
			String codomainClass = ComponentLibrary.getStringXSerenaParam("class", this.getEntityItem());
			try {
				theValue = this.getData().element(codomainClass).selectSingleNode(".//ID").getText();
			} catch (Exception ex) {
				//not found
			}

        // check if value is controlled by value of field defined in populated_by
		String populated_by = "";
		populated_by = this.getPopulatedBy();

		// Without populated_by, the empty option is followed by the full option list for the
		// codomain class.
		if (populated_by == null) {
			content = content.replace("@OPTIONS@", ObjectUtils.Get_empty_option(this.getData().getParent().getName(), name) + getOptions(codomainClass, theValue));
		} else {
			String options = "";
			try {
				// The controlling value is read from the sibling element named by populated_by.
				// While it is empty, only the empty option is offered.
				String parent_value = this.getData().selectSingleNode("../" + populated_by).getText();
				if (parent_value != null && !"".equals(parent_value)) {
					options = ObjectUtils.getOptions(this.request, this.getData().getParent().getName(), this.getData().getName(), this.getControlledFieldValue(), parent_value, theValue);
				} else {
					options = ObjectUtils.Get_empty_option(this.getData().getParent().getName(), name);
				}
			} catch (DocumentException e) {
				LogService.getInstance().error(e.getMessage(), e);
				options = "<option value=\"\">[Errore nel reperimento delle opzioni]</option>";
			} catch (PermissionException e) {
				LogService.getInstance().error(e.getMessage(), e);
				options = "<option value=\"\">[Errore nel reperimento delle opzioni]</option>";
			} catch (SerenaException e) {
				LogService.getInstance().error(e.getMessage(), e);
				options = "<option value=\"\">[Errore nel reperimento delle opzioni]</option>";
			}
			content = content.replace("@OPTIONS@", options);
		}


		String targetClass = ComponentLibrary.getStringXSerenaParam("class", this.getEntityItem());


		// The new-instance link needs write permission on the target class and no no-link-new
		// attribute; otherwise its block markers stay unreplaced.
		if (writePermissionOnClass(targetClass) && (no_new == null || no_new.isEmpty())) {

	        String targetAttribute = ComponentLibrary.getStringXSerenaParam("target", this.getEntityItem());
			//add instance to domain first
	        String paramsStr1 = "";
	        paramsStr1 += targetClass;
	        paramsStr1 += "/_m_" + targetClass;

	        //add link display
	        String paramsStr2 = "_a_" + targetAttribute;
	        paramsStr2 += "/_c_" + ComponentLibrary.getXSerenaParamClass(this.getEntityItem());

			// Unlike the M-N link, the domain attribute here is always ID, and an empty ID puts
			// the literal @ID@ into the link.
			String domainAttribute = "ID";
			String id = this.getInstanceItem(domainAttribute).getText();
			if (id.isEmpty()) id = "@ID@";
			paramsStr2 += "/_a_" + domainAttribute;
			paramsStr2 += "/_v_" + id;

	        // Example: class "Tag", target "owner", entity class "Doc", ID "7" give
	        // p=Tag/_m_Tag&amp;a=_a_owner/_c_Doc/_a_ID/_v_7.
	        String tmpHref = ConstantsBaseLibrary.getBaseURL() + BASE_LINK_DETAIL_EDIT.replace(PARAMS, paramsStr1 + "&amp;" + "a" + "=" + paramsStr2);

        //add return link in case of a prelinked instance
        if (!this.getInstanceItem(domainAttribute).getText().isEmpty()) {
            tmpHref += "&amp;r=lnm";
        }

			content = content.replace("@OBJECT_DETAIL_EDIT_LINK@", tmpHref);
			// A popup_detail_edit value uncovers the popup block instead of the plain one.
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
}
