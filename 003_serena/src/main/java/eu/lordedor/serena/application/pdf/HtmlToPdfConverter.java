/*
 * Renders an HTML body fragment and optional CSS to PDF with the xhtmlrenderer ITextRenderer.
 * Callers set the body text, and optionally a stylesheet file and the display-none flag, then call
 * convert with an output stream. convert calls fixHtmlContent to build the whole document, then
 * lays it out and writes the PDF. fixHtmlContent trims the body, can strip inline display: none,
 * passes it through HtmlParserForPdfConvertion, and puts body and CSS into a fixed HTML skeleton.
 */
package eu.lordedor.serena.application.pdf;

import com.lowagie.text.DocumentException;

import eu.lordedor.serena.common.IoLibrary;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.xhtmlrenderer.pdf.ITextRenderer;

public class HtmlToPdfConverter {
	private static final String CSS_PARAM = "@CSS@";
	private static final String BODY_PARAM = "@BODY@";

	/**
	 * Both placeholders are filled with String.replace, which substitutes every occurrence of the
	 * marker.
	 */
	private static final String HTML_SKELETON = "<html><head><style>"+CSS_PARAM+"</style></head><body>"+BODY_PARAM+"</body></html>";

	private String cssContent;
	private String htmlContent;
	private boolean removeDisplayNone;

	public HtmlToPdfConverter() {
		this.cssContent = "";
		this.htmlContent = "";
		this.removeDisplayNone = false;
	}
	
	/**
	 * layout has to run after setDocumentFromString and before createPDF, which writes the result
	 * to the given stream.
	 */
	public void convert(OutputStream outputStream) throws DocumentException {		
		String htmlContent = this.fixHtmlContent();
		ITextRenderer renderer = new ITextRenderer();
		renderer.setDocumentFromString(htmlContent);
		renderer.layout();
		renderer.createPDF(outputStream);
	}	

	/**
	 * Fixes the html content in order to generate the pdf
	 */
	private String fixHtmlContent() {
		String ret = HTML_SKELETON;

		//fixing html body
		String body = this.getHtmlContent().trim();
		
		if (this.isToRemoveDisplayNone()) {
			// Both spellings are removed from anywhere in the body, leaving the rest of any style
			// attribute. Variants with other spacing or case are kept.
			body = body.replace("display: none", "");
			body = body.replace("display:none", "");
		}
		
		HtmlParserForPdfConvertion cleaner = new HtmlParserForPdfConvertion();
		
		try {
			cleaner.parseHtml(body);
			body = cleaner.asHtml();
		} catch (IOException e1) {
			LogService.getInstance().error("[HTML TO PDF CONVERTER] Problemi durante la pulizia dell'HTML", e1);
		}

		ret = ret.replace(BODY_PARAM, body);

		//fixing html stylesheet
		ret = ret.replace(CSS_PARAM, this.getCssContent());

		return ret;
	}

	/**
	 * If the file cannot be read, the error is logged and the CSS is set to an empty string, which
	 * replaces any stylesheet set earlier.
	 */
	public void setCss(File file) {
		String cssContent = "";
		try {
			cssContent = IoLibrary.readTextFile(file);
		} catch (IOException e) {
			LogService.getInstance().error(
					"[HTML TO PDF CONVERTER] Il CSS " +
					file + " non e' leggibile");
		}
		
		this.setCssContent(cssContent);
	}

	private String getHtmlContent() {
		return htmlContent;
	}
	
	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	private String getCssContent() {
		return cssContent;
	}

	private void setCssContent(String cssContent) {
		this.cssContent = cssContent;
	}

	private boolean isToRemoveDisplayNone() {
		return removeDisplayNone;
	}
	
	public void setRemoveDisplayNone(boolean removeDisplayNone) {
		this.removeDisplayNone = removeDisplayNone;
	}
}
