/*
 * Runs the widget transformations over a rendered page. parse takes the session's widget parser,
 * parses the page, filters it with the request and puts the output back into the page text. An
 * IOException while parsing is logged and the input is returned unchanged, while a SerenaException
 * from filtering becomes a PageComposerException.
 */
package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.common.HtmlParser;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class WidgetParser {

	private static final String HTML_PARSER_ERROR = "Errore nel parserizzare l'html:\n";

	private static WidgetParser instance;

	/**
	 * The single shared instance is created on first use.
	 */
	public static WidgetParser getInstance() {
		if (instance == null) {
			instance = new WidgetParser();
		}
		return instance;
	}

	public String parse(HttpServletRequest request, String dirtyResult) throws PageComposerException {
		String ret = dirtyResult;

		HtmlParser parser = WidgetHtmlParser.getInstance(request);
		// the session's parser holds one page at a time: parallel requests of the session wait here
		synchronized (parser) {
			try {
				parser.parseHtml(dirtyResult);
				try {
					parser.filter(request);
				}catch (SerenaException e){
					throw new PageComposerException(e.getMessage());
				}

			} catch (IOException e) {
				LogService.getInstance().warn(
						HTML_PARSER_ERROR + dirtyResult);
				return dirtyResult;
			}
			// Without a <body tag, the whole output replaces the page. Otherwise only the text
			// between the end of the opening body tag and </body>, or the end of the page if there
			// is none, is replaced. For example, "<html><body id=m>x</body></html>" keeps
			// "<html><body id=m>" and "</body></html>" around the output.
			int begin_open_body = ret.indexOf("<body");
			if (begin_open_body < 0) {
				ret = parser.asHtml();

			} else {
				int end_open_body = ret.indexOf('>', begin_open_body);
				int close_body = ret.indexOf("</body>");
				if (close_body < 0) {
					close_body = ret.length();
				}
				String r = ret.substring(0, end_open_body + 1);
				r += parser.asHtml();
				r += ret.substring(close_body);

				ret = r;
			}
		}
		return ret;
	}


}
