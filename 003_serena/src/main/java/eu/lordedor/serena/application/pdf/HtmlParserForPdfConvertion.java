/*
 * Supplies an HtmlParser whose tag and text filter hooks return 0 for every node and do nothing
 * else, so the PDF converter only parses body markup and writes it back as HTML.
 */
package eu.lordedor.serena.application.pdf;

import eu.lordedor.serena.common.HtmlParser;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

public class HtmlParserForPdfConvertion extends HtmlParser {

	protected int doFilterTagNode(HttpServletRequest request, TagNode tag)
			throws SerenaException {
		return 0;
	}
	
	protected int doFilterText(ContentNode ct, TagNode parentTag)
			throws SerenaException {		
		return 0;
	}
}
