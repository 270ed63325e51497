/*
 * An HtmlParser whose tag and text hooks both return 0 and change nothing, so the parsed HTML
 * keeps every node as the parser read it.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.common.HtmlParser;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

/**
 * htmlparser "banale" che non applica alcun filtro ai nodi
 */
public class SimpleHtmlParser extends HtmlParser{
	
	protected int doFilterTagNode(HttpServletRequest request, TagNode tag) {
		
		return 0;
	}

	protected int doFilterText(ContentNode ct, TagNode parentTag) {
		
		return 0;
	}
	
	

}
