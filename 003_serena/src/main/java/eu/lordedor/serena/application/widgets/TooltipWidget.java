/*
 * Attaches a tooltip to any tag carrying a tooltip attribute that isn't disabled. transform fills
 * a showTooltip call with an options object built from the attribute's parameters, each falling
 * back to its default, and sets it as the tag's onmouseover, with hideTooltip as onmouseout. No
 * isCandidateForTransform override exists, so no tag name is excluded. Existing mouse handlers are
 * not combined with the new ones, unlike the way PopupWidget keeps an earlier click handler.
 */
package eu.lordedor.serena.application.widgets;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

public class TooltipWidget extends WidgetComponent {
	public static final String ATTRIBUTE_NAME = "tooltip";

	private static final String CONTENT_PARAMETER_NAME = "content";
	private static final String CONTENT_DEFAULT_VALUE = "";
	private static final String POSITION_PARAMETER_NAME = "position";
	private static final String POSITION_FIXED_VALUE = "fixed";
	private static final String POSITION_LOCAL_VALUE = "local";
	private static final String POSITION_GROWL_VALUE = "growl";
	private static final String POSITION_DEFAULT_VALUE = POSITION_LOCAL_VALUE;
	private static final String MAX_WIDTH_PARAMETER_NAME = "max_width";
	private static final String MAX_WIDTH_DEFAULT_VALUE = "400";
	private static final String MAX_HEIGHT_PARAMETER_NAME = "max_height";
	private static final String MAX_HEIGHT_DEFAULT_VALUE = "300";
	private static final String ANCHOR_PARAMETER_NAME = "anchor";
	private static final String ANCHOR_DEFAULT_VALUE = "";
	
	private static final String VERTICAL_OFFSET_PARAMETER_NAME = "vertical_offset";
	private static final String VERTICAL_OFFSET_DEFAULT_VALUE = "10";
	private static final String HORIZONTAL_OFFSET_PARAMETER_NAME = "horizontal_offset";
	private static final String HORIZONTAL_OFFSET_DEFAULT_VALUE = "10";
	
	private static final String VERTICAL_ALIGNMENT_PARAMETER_NAME = "vertical_alignment";
	private static final String VERTICAL_ALIGNMENT_DEFAULT_VALUE = "bottom";
	private static final String HORIZONTAL_ALIGNMENT_PARAMETER_NAME = "horizontal_alignment";
	private static final String HORIZONTAL_ALIGNMENT_DEFAULT_VALUE = "right";
	
	private static final String OPACITY_PARAMETER_NAME = "opacity";
	private static final String OPACITY_DEFAULT_VALUE = "0.80";
	private static final String SPEED_PARAMETER_NAME = "speed";
	private static final String SPEED_DEFAULT_VALUE = "300";
	
	/**
	 * Hides the base class default of an empty class, so a tooltip without a class parameter gets
	 * class_name 'tooltip'.
	 */
	private static final String CLASS_DEFAULT_VALUE = "tooltip";
	private static final String AJAX_PARAMETER_NAME = "ajax";
	private static final String AJAX_DEFAULT_VALUE = "false";
	private static final String URL_PARAMETER_NAME = "url";
	private static final String URL_DEFAULT_VALUE = "";
	
	
	/**
	 * Options template. Quoted placeholders take text, while max_width, max_height, the offsets,
	 * opacity, speed and ajax are inserted bare and must be script numbers or booleans, for
	 * example opacity=0.5 or ajax=true. A value like max_width=wide would make the call invalid
	 * JavaScript.
	 */
	private static final String on_mouse_over_call =
		"showTooltip(this,\n" +
		"{\n" +
		"\tcontent: '@content@',\n" +
		"\tposition: '@position@',\n" +
		"\tmax_width: @max_width@,\n" +
		"\tmax_height: @max_height@,\n" +
		"\tanchor: '@anchor@',\n" +
		"\tvertical_offset: @vertical_offset@,\n" +
		"\thorizontal_offset: @horizontal_offset@,\n" +
		"\tvertical_alignment: '@vertical_alignment@',\n" +
		"\thorizontal_alignment: '@horizontal_alignment@',\n" +
		"\topacity: @opacity@,\n" +
		"\tspeed: @speed@,\n" +
		"\tajax: @ajax@,\n" +
		"\tclass_name: '@class_name@',\n" +
		"\turl: '@url@'\n" +
		"});\n";
	private static final String on_mouse_out_call="hideTooltip(this);";
	@Override
	protected String getAttributeName() {
		return ATTRIBUTE_NAME;
	}

	protected int transform(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		String id = tag.getAttributeByName("id");
		// A tag without an id receives a generated one.
		if (id==null){
			id=generateRandomID();
			tag.addAttribute("id", id);
		}
		String over =on_mouse_over_call;
		String out =on_mouse_out_call;
		
		String content = getParameter(tag, CONTENT_PARAMETER_NAME, CONTENT_DEFAULT_VALUE);
		// Only content has its backslashes, single quotes and line breaks escaped, for example it's
		// becomes it\'s, which keeps it inside the quoted argument.
		over=over.replace("@content@",content.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n"));
		
		// Every value other than content is inserted exactly as given, so text destined for a
		// quoted field such as anchor or url must not contain a single quote.
		String position = getParameter(tag, POSITION_PARAMETER_NAME, POSITION_DEFAULT_VALUE);
		over=over.replace("@position@",position);
		
		String max_width = getParameter(tag, MAX_WIDTH_PARAMETER_NAME, MAX_WIDTH_DEFAULT_VALUE);
		over=over.replace("@max_width@",max_width);
		
		String max_height = getParameter(tag, MAX_HEIGHT_PARAMETER_NAME, MAX_HEIGHT_DEFAULT_VALUE);
		over=over.replace("@max_height@",max_height);
		
		String anchor = getParameter(tag, ANCHOR_PARAMETER_NAME, ANCHOR_DEFAULT_VALUE);
		over=over.replace("@anchor@",anchor);
		
		String vertical_offset = getParameter(tag, VERTICAL_OFFSET_PARAMETER_NAME, VERTICAL_OFFSET_DEFAULT_VALUE);
		over=over.replace("@vertical_offset@",vertical_offset);
		
		String horizontal_offset = getParameter(tag, HORIZONTAL_OFFSET_PARAMETER_NAME, HORIZONTAL_OFFSET_DEFAULT_VALUE);
		over=over.replace("@horizontal_offset@",horizontal_offset);
		
		String vertical_alignment = getParameter(tag, VERTICAL_ALIGNMENT_PARAMETER_NAME, VERTICAL_ALIGNMENT_DEFAULT_VALUE);
		over=over.replace("@vertical_alignment@",vertical_alignment);
		
		String horizontal_alignment = getParameter(tag, HORIZONTAL_ALIGNMENT_PARAMETER_NAME, HORIZONTAL_ALIGNMENT_DEFAULT_VALUE);
		over=over.replace("@horizontal_alignment@",horizontal_alignment);
		
		String opacity = getParameter(tag, OPACITY_PARAMETER_NAME, OPACITY_DEFAULT_VALUE);
		over=over.replace("@opacity@",opacity);
		
		String speed = getParameter(tag, SPEED_PARAMETER_NAME, SPEED_DEFAULT_VALUE);
		over=over.replace("@speed@",speed);
		
		String class_name = getParameter(tag, CLASS_PARAMETER_NAME, CLASS_DEFAULT_VALUE);
		over=over.replace("@class_name@",class_name);
		
		// ajax and url are passed independently, and nothing here requires a url when ajax is
		// true.
		String ajax = getParameter(tag, AJAX_PARAMETER_NAME, AJAX_DEFAULT_VALUE);
		over=over.replace("@ajax@",ajax);
		
		String url = getParameter(tag, URL_PARAMETER_NAME, URL_DEFAULT_VALUE);
		over=over.replace("@url@",url);
		
		// The call keeps its line breaks and tabs inside the attribute value.
		tag.addAttribute("onmouseover", over);
		tag.addAttribute("onmouseout", out);
		// Each tooltip tag counts as one modification.
		return 1;
	}
}
