/*
 * Renders a many-to-many decode field as a list of options, one selected for each linked decode
 * entry. getContent first asks isAutoRecursive whether _system_decode forms a hierarchy. If it
 * does, getOptionsAsTree queries the root entries with getXmlTreeRootsRequest, loads each root's
 * subtree with getXmlTreeLoadTreeForRootRequest and lets composeSelect turn it into options.
 * Otherwise getOptions fetches the flat list for the decode class. In both cases an empty option
 * goes first, and the same permission-gated edit link as the single-choice component is added.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.application.modules.object.components.common.ObjectLinkN_1Component.FatherAndSons;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ObjectDecodeM_NComponent extends
		eu.lordedor.serena.application.modules.object.components.common.ObjectDecodeComponent {
	private static final String COMPONENT_NAME = "decodeN-M";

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
	 * Constructor
	 */
	public ObjectDecodeM_NComponent(String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem,
			HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request);
	}

	/**
	 * Create content of component against specified Interface item and Entity
	 * item
	 */
	@Override
	public String getContent() {

		FatherAndSons fs = null;
		try {
			// Any SerenaException is logged at debug level and treated like a null result, so the
			// component falls back to the flat option list.
			fs = isAutoRecursive("_system_decode");
		} catch (SerenaException e1) {
			LogService.getInstance().debug("[ObjectDecodeM_NComponent]->isAutoRecursive threw exception: "+ e1.getMessage());
			fs = null;
		}

		String content = ComponentLibrary.getComponentSkeleton(
				getComponentsPath(), COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam("detail_edit",
				getInterfaceItem());

		String name = ComponentLibrary.getStringParam("name", this
				.getInterfaceItem());

		String help = ComponentLibrary.getStringParam("detail_help", this
				.getInterfaceItem());

		String no_new = ComponentLibrary.getAttributeValue("detail_edit",
				getInterfaceItem(), "no-link-new");

		String decodeClass = ComponentLibrary.getStringParam("decode_class",getEntityItem());

		if (help != null) {
			content = content.replace(HELP, help);
		} else {
			content = content.replace(HELP, "");
		}

		// Unlike the single-choice variant, this field ignores list_active_field, so CHK_NOT_NULL
		// is only ever "true" or "false".
		if (ComponentLibrary.getBooleanParam("needed", this.getInterfaceItem())) {

			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		} else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");

		}

		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam(
				"type", getEntityItem()));
		content = content.replace(CHK_NAME, name);

		content = content.replace(LABEL, label);
		content = content.replace(NAME, "INP_" + name);

		ArrayList<String> selectedValues = new ArrayList<String>();
		// Each child element of the data element is one linked decode entry, and its sd_value text
		// is collected; two children with values A and B give the list [A, B].
		List<Element> children = getData().elements();
		for (Element aDeco : children) {
			selectedValues.add(aDeco.elementText("sd_value"));
		}

		// If '<sd_value/>' not exists
		if (selectedValues.isEmpty()
				&& ComponentLibrary.getStringParam("default", getInterfaceItem()) != null)
			selectedValues.add(ComponentLibrary.getStringParam("default",
					getInterfaceItem()));

		String options = "";
		if (fs != null) // hierarchy choose
			options = getOptionsAsTree(decodeClass, selectedValues, fs);
		else // flat choose
			options = getOptions(decodeClass, selectedValues);
		// The empty option is prepended after both the tree path and the flat path.
		options = ObjectUtils.Get_empty_option(this.getData().getParent().getName(), name)
		+ options;
		content = content.replace("@OPTIONS@", options);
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

	/**
	 * Fetches every _system_decode entry of the class with the request built by getXmlRequest and
	 * turns each one into an option marked selected when its raw sd_value is in selectedValues.
	 */
	@Override
	public String getOptions(String decodeClass,ArrayList<String> selectedValues) {
		Document xmlRequest = getXmlRequest(decodeClass);
		String options = "";

		Document xmlResponse = null;

		try {
			xmlResponse = ApplicationLibrary.getData(xmlRequest, this
					.getRequest());

			String optionTpl = "<option value=\"@VALUE@\" @SELECTED@>@DESCRIPTION@</option>";
			Element xmlResponseRootElement = xmlResponse.getRootElement();
			@SuppressWarnings("unchecked")
			Collection<Element> elements = xmlResponseRootElement.element(
			"service").elements("_system_decode");

			String decodeDescr;
			String decodeVal;

			for (Element element : elements) {
				// Entries without an sd_description element produce no option.
				if (element.element("sd_description") != null) {
					decodeDescr = element.elementText("sd_description");
					decodeVal = element.elementText("sd_value");
					// Both value and description are HTML-escaped, but the selection test uses the
					// unescaped value, so "a&b" still matches a selected "a&b".
					String option = optionTpl.replace("@VALUE@", escapeHtml(decodeVal));

					if(selectedValues.contains(decodeVal))
						option = option.replace("@SELECTED@", "selected=\"selected\"");
					else
						option = option.replace("@SELECTED@", "");
					options += option.replace("@DESCRIPTION@", escapeHtml(decodeDescr));
				}
			}

		}
		catch (PermissionException e) {
			// On either caught exception the options built so far are returned; if the fetch
			// itself failed, that is an empty string.
			LogService.getInstance().error(
					"[ObjectDecodeComponent] I cannot get decoding for "
					+ decodeClass + ": " + e.getMessage());
		} catch (DataManagerException e) {
			LogService.getInstance().error(
					"[ObjectDecodeComponent] I cannot get decoding for "
					+ decodeClass + ": " + e.getMessage());
		}

		return options;
	}

	/**
	 * The ampersand is replaced first, so entities added by later replacements are not escaped
	 * again; "a<b" becomes "a&lt;b", and null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}



	/**
	 * Runs one query for the root entries and then one full-tree query for each root, appending
	 * composeSelect's output per root in the order the roots arrive. Any exception is logged, and
	 * the options built up to that point are returned.
	 */
	@Override
	public String getOptionsAsTree(String decodeClass, ArrayList<String> selectedVal, FatherAndSons fs) {
		String options = "";
		try {
			// EXTRACT TREES
			String optionTpl = "<option value=\"@CODOMAIN_INSTANCE_ID@\" @SELECTED@>@PRESENTATION@</option>";
			Document xmlRequest = getXmlTreeRootsRequest(decodeClass,fs.father);
			Document xmlResponse = ApplicationLibrary.getData(xmlRequest,getRequest());

			Element xmlResponseRootElement = xmlResponse.getRootElement();
			@SuppressWarnings("unchecked")
			List<Element> elements = xmlResponseRootElement.element("service").
			elements("_system_decode");
			for(Element aRoot: elements) {
				xmlRequest = getXmlTreeLoadTreeForRootRequest(decodeClass,aRoot.elementText("ID"), fs.sons);
				Document xmlResponseWhole = ApplicationLibrary.getData(xmlRequest,getRequest());
				Element xmlResponseWholeRootElement = XSerenaLibrary.selectServiceElement(xmlResponseWhole).element("_system_decode");
				// Passes sd_value as the value attribute and fs.sons as the children attribute,
				// starting at level -1.
				options += composeSelect("sd_value",-1, "_system_decode", xmlResponseWholeRootElement,fs.sons, optionTpl, selectedVal);
			}

		} catch (Exception e) {
			LogService.getInstance().error("ObjectN-1Component cannot get decoding for _system_decode, class "
					+ decodeClass + ": " + e);
		}
		return options;
	}


	/**
	 * Return the standard query, given father attribute
	 */
	@Override
	public Document getXmlTreeRootsRequest(String decodeClass, String fatherAttr)
			throws PageComposerException {
		// query for getting roots (without descendants at all)
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("fake", "get", "_system_decode");
		// target-levels 0 returns the roots without any descendants.
		currentElement.addAttribute("operation", "select");
		currentElement.addAttribute("target", "?");
		currentElement.addAttribute("target-levels", "0");
		Element cond = currentElement.addElement("condition");
		// Roots are the entries of the decode class whose father attribute is NULL.
		Element aCond = cond.addElement(fatherAttr);
		aCond.addAttribute("operator", "is");
		aCond.addText("NULL");
		aCond = cond.addElement("sd_class");
		aCond.addText(decodeClass);
		// Only ID and sd_value are requested, because each root is reloaded in full by the tree
		// query.
		currentElement.addElement("ID");
		currentElement.addElement("sd_value");

		return currentElement.getDocument();
	}


	/**
	 * Return the standard query, given root's ID
	 */
	@Override
	public Document getXmlTreeLoadTreeForRootRequest(String decodeClass, String id, String sonsAttr) throws DocumentException {
		// query for getting a tree, starting from a root
		// get all depth
		String q = "<serena>"
			+ "<session>fake</session>"
			+ "<service name=\"get\"><@CLASS@ operation=\"select\" target=\"?\" target-levels=\"4\">"
			+ "<condition><ID>@ID@</ID><sd_class>"+decodeClass+"</sd_class></condition>"
			+ "<sd_value/>" + "<ID/>"+"@DESCR_ATTRS@" + "<@CHILDREN_ATTR@>"
				+"<@CLASS@ operation=\"select\" target=\"?\" target-levels=\"1\">"
				+ "<sd_value/>" + "<ID/>"+"@DESCR_ATTRS@" + "<@CHILDREN_ATTR@>"
					+"<@CLASS@ operation=\"select\" target=\"?\" target-levels=\"1\">"
					+ "<sd_value/>" + "<ID/>"+"@DESCR_ATTRS@" + "<@CHILDREN_ATTR@>"
						+ "<@CLASS@ operation=\"select\" target=\"?\" target-levels=\"1\">"
						+ "<sd_value/>" + "<ID/>"+"@DESCR_ATTRS@"
						+ "</@CLASS@>"
					+ "</@CHILDREN_ATTR@>"
				+ "</@CLASS@>"
				+ "</@CHILDREN_ATTR@>"
			+ "</@CLASS@>"
			+ "</@CHILDREN_ATTR@>"
		+ "</@CLASS@>"
		+ "</service>"
		+ "</serena>";
		// The nesting loads a root plus three levels of descendants under the sons attribute, each
		// with sd_value, ID and sd_description; deeper levels are not fetched. The root select
		// uses target-levels 4 and each nested select uses 1.
		q= q.replace("@CLASS@", "_system_decode");
		q= q.replace("@ID@", id);
		q= q.replace("@CHILDREN_ATTR@", sonsAttr);
		q= q.replace("@DESCR_ATTRS@", "<sd_description />");
		Document ret = null;
		try {
			// When the text does not parse, ret stays null and null is returned.
			ret = DocumentHelper.parseText(q);
		} catch (DocumentException e) {
		}
		return ret;
	}


}
