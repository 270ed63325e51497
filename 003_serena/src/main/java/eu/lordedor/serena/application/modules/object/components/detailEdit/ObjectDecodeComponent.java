/*
 * Renders the single-choice decode field of the detail edit form by loading the "decode" HTML
 * skeleton and filling its placeholders from the interface item, the entity item and the stored
 * value. Options come from the inherited getOptions for the whole decode class. When
 * getPopulatedBy names another field, they come only from entries whose sd_parent matches that
 * field's current value. A link for editing the decode class is filled in only when the user may
 * write _system_decode and the field does not opt out.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ObjectDecodeComponent extends
		eu.lordedor.serena.application.modules.object.components.common.ObjectDecodeComponent {
	private static final String COMPONENT_NAME = "decode";

	private static final String LABEL = "@LABEL@";

	private static final String NAME = "@NAME@";
	
	private static final String NEEDED = "@NEEDED@";

	private static final String CHK_TYPE = "@CHK_TYPE@";

	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";

	private static final String CHK_NAME = "@CHK_NAME@";

	private static final String HELP = "@HELP@";

	private static final String DECODE_HREF_TAG = "@DECODE_HREF@";

	private static final String DECODE_EDIT_HREF = "?q=@MODULE@/detail_edit&amp;p=_system_decode/_m__system_decode&amp;a=_a_sd_class/_v_@DECODE_CLASS@";
	
	/**
	 * Kept here because the dependent-options branch reads the session language and passes the
	 * request on to ObjectUtils.
	 */
	private HttpServletRequest request = null;

	/**
	 * Constructor
	 */
	public ObjectDecodeComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem,
			HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request);
		this.request = request;
	}

	/**
	 * Create content of component against specified Interface item and Entity
	 * item
	 */
	@Override
	public String getContent() {

		String content = ComponentLibrary.getComponentSkeleton(
				getComponentsPath(), COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam("detail_edit",
				getInterfaceItem());

		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());

		// A non-empty no-link-new attribute on detail_edit suppresses the decode edit link further
		// down.
		String no_new = ComponentLibrary.getAttributeValue("detail_edit",
				getInterfaceItem(), "no-link-new");

		String help = ComponentLibrary.getStringParam("detail_help",
				getInterfaceItem());
		if (help != null) {
			content = content.replace(HELP, help);
		} else {
			content = content.replace(HELP, "");
		}

		if (ComponentLibrary.getBooleanParam("needed", this.getInterfaceItem())) {
			content = content.replace(NEEDED, "object-needed");
			// A required field gets "really-true" when list_active_field is also set and plain
			// "true" otherwise; an optional field always gets "false".
			if (ComponentLibrary.getBooleanParam("list_active_field", this
					.getInterfaceItem())) {
				content = content.replace(CHK_NOT_NULL, "really-true");
			} else {
				content = content.replace(CHK_NOT_NULL, "true");
			}

		} else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}

		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam(
				"type", getEntityItem()));
		content = content.replace(CHK_NAME, name);

		content = content.replace(LABEL, label);
		// The check name gets the bare name and the input gets the INP_ prefix, so a field "city"
		// yields CHK_NAME "city" and NAME "INP_city".
		content = content.replace(NAME, "INP_" + name);
		// Uses the name of the data element's parent, which is the instance element that holds
		// this field.
		content = content.replace("@CLASS@", getData().getParent().getName());
		if(this.isController())
			content = content.replace("@CONTROLLER@", "true");
		else
			content = content.replace("@CONTROLLER@", "false");
		
		String theValue = getData().getText();

		// Try with value placed in the default
		if (theValue.equals("")
				&& ComponentLibrary.getStringParam("default", getInterfaceItem()) != null) {
			theValue = ComponentLibrary.getStringParam("default",
					this.getInterfaceItem());
		}

		String populated_by = "";
		populated_by = this.getPopulatedBy();
		if (populated_by == null) { // standard behaviour
			String options = ObjectUtils.Get_empty_option(this.getData().getParent().getName(), name)
					+ getOptions(theValue);
			content = content.replace("@OPTIONS@", options);
		} else { // options depend on the value of the populating field
			String options = "";
			try {
				// The populating field is read as a sibling of this field's data element, through
				// the relative path "../" plus its name.
				String parent_value = getData().selectSingleNode("../" + populated_by).getText();
				// With no parent value, only the empty option is offered, so the list stays empty
				// until the parent field is chosen.
				if(parent_value != null && !"".equals(parent_value)){
					// get decode class
					String decodeClass = ComponentLibrary.getStringParam("decode_class",getEntityItem());
					String language = (String)request.getSession().getAttribute("LANGUAGE");
					// getting the parent decode class
					String parent_decodeClass = BeanCache.getInstance().getEntityItem(this.getData().getParent().getName(), populated_by).selectSingleNode("decode_class").getText();
					// getting options, starting from parent's value
					options = ObjectUtils.getOptions(this.request, this.getData().getParent().getName(),
							this.getData().getName(), "sd_parent",
							ObjectUtils.getDecodeRealId(this.request, language.toLowerCase(),parent_decodeClass,parent_value),
							DecodingSystem.getInstance().getValue(language.toLowerCase(), decodeClass, theValue));
				}
				else
					options = ObjectUtils.Get_empty_option(this.getData().getParent().getName(), name); 
				
			} catch (DocumentException e) {
				// Each failure is logged and replaced by a single empty-valued error option, so
				// the form still renders.
				LogService.getInstance().error(e.getMessage(),e);
				options = "<option value=\"\">[Errore nel reperimento delle opzioni]</option>";
			} catch (PermissionException e) {
				LogService.getInstance().error(e.getMessage(),e);
				options = "<option value=\"\">[Errore nel reperimento delle opzioni]</option>";
			} catch (SerenaException e) {
				LogService.getInstance().error(e.getMessage(),e);
				options = "<option value=\"\">[Errore nel reperimento delle opzioni]</option>";
			}

			content = content.replace("@OPTIONS@", options);
		}

		if (writePermissionOnClass("_system_decode") && (no_new==null || no_new.isEmpty()) ) {
			String decodeHref = DECODE_EDIT_HREF
					.replace("@DECODE_CLASS@", ComponentLibrary
							.getStringParam("decode_class", getEntityItem()));
			// For a record that already has an ID, r=lnm is appended to the link.
			if(!this.getInstanceItem("ID").getText().isEmpty())
			    decodeHref = decodeHref + "&amp;r=lnm";
			content = content.replace(DECODE_HREF_TAG, decodeHref);
			content = content.replace("@BLOCK_BEGIN_NEW@", "");
			content = content.replace("@BLOCK_END_NEW@", "");
		}

		return content;
		
	}
}
