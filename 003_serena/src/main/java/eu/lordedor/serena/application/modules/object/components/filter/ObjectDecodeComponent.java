/*
 * Builds the HTML for a filter field whose values come from a decoding list, all inside the
 * constructor, and keeps it for getContent. It picks a single or multiple skeleton from the
 * filter's type attribute and fills in the label and names. It then reads the controller bean of
 * the slot's class to learn whether another slot populates this one and whether this slot drives
 * others. An uncontrolled slot gets an "any" option plus the inherited option list built from the
 * previously submitted value. A controlled slot gets options narrowed by the controlling slot's
 * submitted value, or only the "any" option when that value is absent.
 */
package eu.lordedor.serena.application.modules.object.components.filter;

import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsController;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Decoding component.
 * 			
 */
public class ObjectDecodeComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectDecodeComponent {
	/**	component name		 */
	public static final String COMPONENT_NAME="decode";

	/** multiselect special case */
	public static final String MULTI_COMPONENT_NAME="decode_multi";


	// TAGS

	/**	component label		 */
	public static final String LABEL		= "@LABEL@";

	/**	field name	 */
	public static final String NAME				= "@NAME@";

	/**	pure name	 */
	public static final String RADIO_NAME				= "@PURE_NAME@";

	/**	field options	 */
	public static final String OPTIONS				= "@OPTIONS@";

	/**
	 * Initialize component.
	 * @param componentsPath component's path
	 * @param data data element
	 * @param id entity id
	 * @param interfaceItem interface element
	 * @param entityItem entity element
	 * @param request
	 */
	public ObjectDecodeComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath,data,id,interfaceItem,entityItem,request);

		// Only the exact type value "multiple" selects the multi-select skeleton; a missing
		// attribute or any other value falls back to the single decode skeleton.
		String possibleType = ComponentLibrary.getAttributeValue(
				"filter",
				getInterfaceItem(),
				"type"
		);
		if(
				possibleType != null &&
				possibleType.equals("multiple")
		) {
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),MULTI_COMPONENT_NAME);			
		} else {
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);
		}

		String label = ComponentLibrary.getStringParam(
				"filter",getInterfaceItem() 
		);

		String name = ComponentLibrary.getStringParam(
				"name",getInterfaceItem()
		);

		content = content.replace(LABEL,label);	
		// The "KEY_" prefix is what the submitted value is read back under below, while the
		// pure-name tag gets the bare name.
		content = content.replace(NAME,"KEY_" + name);
		content = content.replace(RADIO_NAME,name);

		String prevVal = request.getParameter("KEY_" + name);

		// An empty string stands for "nothing chosen", so the option builders receive an empty
		// value rather than null.
		if(prevVal==null) prevVal="";

		boolean isControlled = false, isController = false;
		String controlled_by = "";


		// The XPath finds controlled entries whose target slot equals this slot's name. Each one
		// with action "populate" marks the slot as controlled and records the name of the item two
		// levels up, so with several matches the last one wins. An item named like this slot marks
		// it as a controller.
		try {
			// is this slot in a controller class?
			Element controllerBean = BeanCache.getInstance()
			.getControllerBean(getData().getParent().getName());
			if(controllerBean!=null){
				// is this slot controlled?
				Collection<Element> controlleds = (Collection) controllerBean.selectNodes(
						".//item/controls/controlled[" +
						ConstantsController.TARGET_SLOT + "=\""  +
						getData().getName() + "\"]"
				);

				Iterator<Element> itC = controlleds.iterator();
				while(itC.hasNext()){
					Element el = itC.next();
					Element action = (Element) el.selectSingleNode("./action");
					if(action.getText().equals("populate")) {
						isControlled = true;
						controlled_by =
							((Element) el.selectSingleNode("../../name")).getText();
					}
				}
				Element controller = (Element) controllerBean.selectSingleNode(
						".//item[name=\"" +
						getData().getName() + "\"]"
					);
				
				if(controller!=null) isController = true;

			}

		} catch (DocumentException de) {
			// Only a DocumentException is caught here; it is logged, both flags stay false and the
			// slot renders as uncontrolled.
			LogService.getInstance().warn("No controllers defined for " + getData().getName());
		}

		if(!isControlled){
			content = content.replace(OPTIONS,ObjectUtils.Get_selected_any_option(
					getData().getParent().getName(),
					getData().getName()) +
					getOptions(prevVal));
		} else {
			String options = "";
			try {
				String decodeClass = ComponentLibrary.getStringParam("decode_class", getEntityItem());
				// language:
				String language = (String)request.getSession()
							.getAttribute("LANGUAGE");

				// The controlling slot's value is read under its own "KEY_" name. It and prevVal
				// are converted through DecodingSystem using the lower-cased session language, so
				// the list is limited to entries under the chosen parent.
				String parent_value = request.getParameter("KEY_" + controlled_by);

				if(parent_value!=null && !"".equals(parent_value)){
					// get parent decodeClass
					String parent_decodeClass = BeanCache.getInstance().
						getEntityItem(getData().getParent().getName(),controlled_by).
						selectSingleNode("decode_class").getText(); 


					options = ObjectUtils.getOptions(
							request,
							getData().getParent().getName(),
							getData().getName(),
							"sd_parent",
							DecodingSystem.getInstance().getValue(language.toLowerCase(),parent_decodeClass,parent_value),
							DecodingSystem.getInstance().getValue(language.toLowerCase(),decodeClass,prevVal)
						);
				} else {
					// With no parent value submitted yet, only the selected "any" option is
					// offered.
					options = ObjectUtils.Get_selected_any_option(
							getData().getParent().getName(),
							getData().getName()
					);
				}
						


			} catch (DocumentException de) {
				// Each of these errors is only logged, and the placeholder then receives whatever
				// options holds, which is empty when the lookup failed before assignment.
				LogService.getInstance().error(de.getMessage(),de);
			} catch (PermissionException pe) {
				LogService.getInstance().error(pe.getMessage(),pe);
			} catch (SerenaException dbe) {
				LogService.getInstance().error(dbe.getMessage(),dbe);
			}

			content = content.replace(OPTIONS,"" + options);
		}
		// Only a controller slot has its controller flag and class name filled into the skeleton.
		if(isController){
			content = content.replace("@CONTROLLER@","true");
			content = content.replace("@CLASS@",getData().getParent().getName());
		}


	}

	private String content = "";

	/**	Return html code of component.	 * @return html code	 */
	public String getContent(){
		return content;
	}
}
