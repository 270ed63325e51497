/*
 * Widget subclass whose attribute name is null and whose transform changes nothing and returns 0
 * for any tag.
 */
package eu.lordedor.serena.application.widgets;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

public class DraggableWidget extends WidgetComponent {

	@Override
	protected String getAttributeName() {
		return null;
	}

	@Override
	protected int transform(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		return 0;
	}

}
