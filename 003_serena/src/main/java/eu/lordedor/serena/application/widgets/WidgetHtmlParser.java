/*
 * Applies the widgets to a parsed HTML page. doFilterTagNode passes the tag it receives through
 * the six widgets in the order the constructor adds them and sums their modification counts, while
 * text nodes are left untouched. getInstance keeps one parser per HTTP session, so its widgets and
 * their id generators live as long as the session.
 */
package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.common.HtmlParser;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

public class WidgetHtmlParser extends HtmlParser {
	List<WidgetComponent> widgets = new ArrayList<WidgetComponent>();
	protected WidgetHtmlParser() {
		widgets.add(new MaximizeMinimizeWidget());
		widgets.add(new ToggleWidget());
		widgets.add(new TooltipWidget());
		widgets.add(new AutocompleteWidget());
		widgets.add(new AjaxableWidget());
		widgets.add(new PopupWidget());
	}

	@Override
	protected int doFilterText(ContentNode ct, TagNode parentTag) {
		return 0;
	}

	@Override
	protected int doFilterTagNode(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		int modified = 0;
		for (WidgetComponent widget : widgets) {
			modified = modified + widget.eval(request, tag);
		}
		return modified;
	}

	protected static HtmlParser getInstance(HttpServletRequest request) {
		// The parser is created on the session's first call and stored under WIDGET_HTML_PARSER.
		WidgetHtmlParser htmlParser = (WidgetHtmlParser)request.getSession().getAttribute("WIDGET_HTML_PARSER");
		if (htmlParser==null){
			htmlParser= new WidgetHtmlParser();
			request.getSession().setAttribute("WIDGET_HTML_PARSER", htmlParser);
		}
		return htmlParser;
	}
}
