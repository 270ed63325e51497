/*
 * Makes a div collapsible: transform sets the div's initial display from a parameter or a
 * remembered cookie and builds a toggle link whose onclick calls toggle with the div's id, cookie
 * name and speed. With no controller parameter, the link is inserted just before the div. With
 * controller ids, each element found by id anywhere in the document becomes the trigger: a button
 * gets the toggle call and state classes, and any other element has its content wrapped in the
 * link. The returned count is the number of links or controllers set up.
 */
package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.logging.LogService;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.TagNode;

public class ToggleWidget extends WidgetComponent {
	public static final String ATTRIBUTE_NAME = "toggable";

	private static final String LINK = "<a class=\"toggle_link toggle_link_@id@ @class@\" " +
			"href=\"#\" onclick=\"@ONCLICK@ return false;\" title=\"@label_title@\">@label@</a>";
	private static final String ONCLICK = "toggle(this,'@id@','@cookie_name@','@speed@'); ";
	private static final String COOKIE_PREFIX = "default_display_for_";
	
	private static final String LABEL_PARAMETER_NAME = "label";
	private static final String LABEL_DEFAULT_VALUE = "apri";
	private static final String SPEED_PARAMETER_NAME = "speed";
	private static final String SPEED_DEFAULT_VALUE = "slow";
	private static final String CONTROLLER_PARAMETER_NAME = "controller";
	private static final String INIT_STATE_PARAMETER_NAME = "init_state";
	private static final String INIT_STATE_REMEMBER = "remember";
	private static final String INIT_STATE_CLOSED = "closed";
	private static final String INIT_STATE_OPENED = "opened";
	private static final String INIT_STATE_DEFALT_VALUE = INIT_STATE_REMEMBER;

	private static final String CONTROLLER_CLASS_OPENED = "toggle_opened";
	private static final String CONTROLLER_CLASS_CLOSED = "toggle_closed";
	
	@Override
	protected String getAttributeName() {
		return ATTRIBUTE_NAME;
	}

	/**
	 * Only div tags whose enabled parameter equals "true" qualify.
	 */
	protected boolean isCandidateForTransform(HttpServletRequest request,
			TagNode tag) {
		if (tag.getName().equals("div")) {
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
		int ret = 0;
		String id = tag.getAttributeByName("id");
		if (id == null) {
			id = generateRandomID();
			tag.addAttribute("id", id);
		}

		String label = getParameter(tag, LABEL_PARAMETER_NAME,
				LABEL_DEFAULT_VALUE);
		String cls = getParameter(tag, CLASS_PARAMETER_NAME, CLASS_DEFAULT_VALUE);

		String speed = getParameter(tag, SPEED_PARAMETER_NAME,
				SPEED_DEFAULT_VALUE);

		String display = "";
		String cookie_name = "";
		String init_state = getParameter(tag, INIT_STATE_PARAMETER_NAME,
				INIT_STATE_DEFALT_VALUE);
		// With remember, the default, the state comes from the cookie named default_display_for_
		// plus the div id, "opened" when absent, and the cookie name is passed to the script. With
		// closed or opened, the cookie name stays empty.
		if (init_state.equals(INIT_STATE_REMEMBER)) {
			init_state = getCookie(request, COOKIE_PREFIX + id, INIT_STATE_OPENED);
			cookie_name = COOKIE_PREFIX + id;
		}
		// Closed hides the div and adds toggle_closed to the link class, and opened adds
		// toggle_opened. Any other value, including an unexpected cookie value, leaves the div
		// visible and adds no state class.
		if (init_state.equals(INIT_STATE_CLOSED)) {
			display = "none";
			cls += " "+CONTROLLER_CLASS_CLOSED;
		} else if (init_state.equals(INIT_STATE_OPENED)) {
			display = "";
			cls += " "+CONTROLLER_CLASS_OPENED;
		}


		String style = tag.getAttributeByName("style");
		if (style == null)
			style = "";
		// The display rule is placed before the existing style, so closed with style color:red
		// gives display:none;color:red. A display rule already in the style comes later and so
		// takes precedence in CSS.
		tag.addAttribute("style", "display:" + display + ";" + style);

		String onclick = ONCLICK.replace("@id@", id).replace("@speed@", speed)
				.replace("@cookie_name@", cookie_name);

		// The label also becomes the link's title attribute, even when its visible text is later
		// emptied for controllers.
		String toadd = LINK.replace("@id@", id).replace("@label_title@", label)
				.replace("@class@", cls).replace("@ONCLICK@", onclick);

		// With no controller parameter, getParameters yields null, which is normalised to an empty
		// list.
		Vector<String> controllers = getParameters(tag, CONTROLLER_PARAMETER_NAME);
		if (controllers==null){
			controllers = new Vector<String>();
		}
		if (!controllers.isEmpty()) {
			for (String controller: controllers){
				TagNode controller_tag = null;
				try {
					
					controller_tag = retrieveRoot(tag)
							.findElementByAttValue("id", controller, true,
									false);
					// Once a controller is found the label is emptied, so a wrapping link shows
					// the controller's own content instead of the label text.
					label = "";
				} catch (Exception e) {
					// A lookup that throws is only logged, a null result skips the controller
					// silently, and neither is counted in the result.
					LogService.getInstance().warn("[ToggleWidget]controller non esistente:"+controller);
				}
				if (controller_tag != null) {
					if (!controller_tag.getName().equals("button")) {
						// After the first non-button controller the @label@ placeholder is gone,
						// so later ones reuse the same markup.
						toadd = toadd.replace("@label@", label);
						TagNode tag_toadd = parse(toadd);
						// The children are copied first because removing them while iterating the
						// controller's own child list would change that list mid-loop.
						Vector<BaseToken> children = new Vector<BaseToken>();
						for (Object child : controller_tag.getChildren()) {
							children.add((BaseToken) child);
						}
						for (BaseToken child : children) {
							controller_tag.removeChild(child);
							tag_toadd.addChild(child);
						}
						controller_tag.addChild(tag_toadd);
					}else {
						// Buttons keep their content, and the toggle call goes before any existing
						// onclick, giving for example "toggle(this,'m1','','slow'); ;save()".
						String oldOnclick = controller_tag.getAttributeByName("onclick");
						String new_onclick = onclick;
						if (oldOnclick!=null){
							new_onclick+=";"+oldOnclick;
							controller_tag.removeAttribute("onclick");
						}
						controller_tag.addAttribute("onclick",new_onclick );
						String controllerClass = controller_tag.getAttributeByName("class");
						if (controllerClass==null)controllerClass="";
						controller_tag.addAttribute("class",controllerClass+" " + cls);
					}
					ret++;
					}
				}
			return ret;
		} else {
			toadd = toadd.replace("@label@", label);
			TagNode tag_toadd = parse(toadd);
			// Inserts the link into the parent's child list at the div's index, which places it
			// immediately before the div.
			tag.getParent().getChildren().add(tag.getParent().getChildren().indexOf(tag), tag_toadd);
			ret = 1;
		}
		return ret;
	}


}
