/*
 * Turns a form or link carrying a popup attribute into one that opens a popup window. transform
 * reads the title, address, size and draggable parameters from that attribute and fills them into
 * an openPopup call. The call goes into the tag's onsubmit handler for a form or its onclick
 * handler for a link, after any handler already there. isCandidateForTransform limits the widget
 * to form and a tags, and the inherited eval runs it before transform and then removes the popup
 * attribute.
 */
package eu.lordedor.serena.application.widgets;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

public class PopupWidget extends WidgetComponent {
	public static final String ATTRIBUTE_NAME = "popup";

	private static final String TITLE_PARAMETER_NAME = "title";
	private static final String ADDRESS_PARAMETER_NAME = "address";
	private static final String DIMENSIONS_PARAMETER_NAME = "dimensions";
	private static final String WIDTH_PARAMETER_NAME = "width";
	private static final String HEIGHT_PARAMETER_NAME = "height";
	private static final String DRAGGABLE_PARAMETER_NAME = "draggable";
	private static final String CONTENT_PARAMETER_NAME = "content";

	private static final String DIMENSIONS_DEFAULT_VALUE = "small";
	private static final String WIDTH_DEFAULT_VALUE = "300";
	private static final String HEIGHT_DEFAULT_VALUE = "300";
	private static final String DRAGGABLE_DEFAULT_VALUE = "true";

	private static final String DIMENSIONS_VALUE_SMALL = "small";
	private static final String DIMENSIONS_VALUE_MEDIUM = "medium";
	private static final String DIMENSIONS_VALUE_BIG = "big";
	

	/**
	 * The form and link templates share one openPopup call. Title and address go inside single
	 * quotes, while width, height and draggable are inserted bare, so they must be valid script
	 * literals such as 600 or false.
	 */
	private static final String ONSUBMIT_ACTION = "return openPopup(this,'@TITLE@','@ADDRESS@',@WIDTH@,@HEIGHT@,@DRAGGABLE@);";
	private static final String ONCLICK_ACTION = "return openPopup(this,'@TITLE@','@ADDRESS@',@WIDTH@,@HEIGHT@,@DRAGGABLE@);";

	@Override
	protected String getAttributeName() {
		return ATTRIBUTE_NAME;
	}
	
	protected boolean isCandidateForTransform(HttpServletRequest request,
			TagNode tag) {
		// Only form and a tags qualify, and any enabled value other than "true", for example
		// "yes", also rejects the tag; the base isCandidate check rejects only "false".
		if (tag.getName().equals("form")|| tag.getName().equals("a")) {
			String isEnabled = getParameter(tag, ENABLED_PARAMETER_NAME,
					ENABLED_DEFAULT_VALUE);
			if (isEnabled != null && isEnabled.equals(TRUE_VAL)) {
				return true;
			}
		}
		return false;
	}
	
	protected int transform(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		boolean isForm = tag.getName().equals("form");
		String id = tag.getAttributeByName("id");
		// A tag without an id receives a generated one before the handler is built.
		if (id == null) {
			id = generateRandomID();
			tag.addAttribute("id", id);
		}
		String title = getParameter(tag, TITLE_PARAMETER_NAME, "");
		// For a link with no title parameter, the tag's own title attribute is used. Its
		// backslashes, single quotes and line breaks are escaped so it stays inside the quoted
		// argument.
		if("".equals(title)&&!isForm){
			title = tag.getAttributeByName("title");
			if (title!=null){
				title = title.replace("\\","\\\\").replace("'","\\'").replace("\r","\\r").replace("\n","\\n");
			}else {
				title = "";
			}
			
		}
		String address = getParameter(tag, ADDRESS_PARAMETER_NAME, null);
		// Without an address parameter, the address is derived from the form's action or the
		// link's href, with a missing value treated as empty. An href of "Index?p=2" becomes
		// "ModuleIndex?p=2", and "list.jsp" becomes "ModuleIndexlist.jsp".
		if (address== null){
			String orginal_address = "";
			if (isForm)orginal_address = tag.getAttributeByName("action");
			else orginal_address = tag.getAttributeByName("href");
			if (orginal_address == null) orginal_address = "";
			if (orginal_address.startsWith("Index")){
				address ="Module"+orginal_address;
			}else {
				address ="ModuleIndex"+orginal_address;
			}
		} 
		String width = WIDTH_DEFAULT_VALUE;
		String height = HEIGHT_DEFAULT_VALUE;
		// Dimensions picks the base size: big gives 800x600, medium 600x450, and small or any
		// other value 300x300. Explicit width and height parameters then override either side, so
		// dimensions=big with width=500 gives 500x600.
		String dimensions = getParameter(tag, DIMENSIONS_PARAMETER_NAME, DIMENSIONS_DEFAULT_VALUE);
		if (dimensions.equals(DIMENSIONS_VALUE_BIG)){
			width = "800";
			height = "600";
		}else 
		if (dimensions.equals(DIMENSIONS_VALUE_MEDIUM)){
			width = "600";
			height = "450";
		}else {
			width = WIDTH_DEFAULT_VALUE;
			height = HEIGHT_DEFAULT_VALUE;
		}
		width = getParameter(tag, WIDTH_PARAMETER_NAME, width);
		height = getParameter(tag, HEIGHT_PARAMETER_NAME, height);
		String draggable = getParameter(tag, DRAGGABLE_PARAMETER_NAME, DRAGGABLE_DEFAULT_VALUE);
		String action = "";
		if (isForm){
			action = ONSUBMIT_ACTION;
		}else {
			action = ONCLICK_ACTION;
		}
		action = action.replace("@TITLE@", title);
		action = action.replace("@ADDRESS@", address);
		action = action.replace("@WIDTH@", width);
		action = action.replace("@HEIGHT@", height);
		action = action.replace("@DRAGGABLE@", draggable);
		
		// An existing handler runs first, so onclick "check();" becomes "check(); return
		// openPopup(...)"; with no handler the result starts with a space.
		String preexistent_action= "";
		if (isForm && tag.hasAttribute("onsubmit")){
			preexistent_action = tag.getAttributeByName("onsubmit");
		}else if (!isForm && tag.hasAttribute("onclick")){
			preexistent_action = tag.getAttributeByName("onclick");
		}
		action=preexistent_action + " "+ action;
		if (isForm)tag.addAttribute("onsubmit",action );
		else tag.addAttribute("onclick", action);
		// Each transformed tag counts as one modification.
		return 1;
	}





}
