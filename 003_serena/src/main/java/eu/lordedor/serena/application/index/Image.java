/*
 * Renders a page showing one image. The id and alt request parameters are HTML-escaped and placed
 * into the metaAmbiente image template, the id as a link to the Attachment get method and alt as
 * the title. FunctionParser then post-processes the template before it is written out, and a
 * template load failure becomes a ServletException.
 */
package eu.lordedor.serena.application.index;

import eu.lordedor.serena.presentation.functions.FunctionParser;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class simply show an image inside a page.
 */
public class Image extends SerenaServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		ServletOutputStream out = response.getOutputStream();

		String imageId = escapeHtml(request.getParameter("id"));
		String imageAlt = escapeHtml(request.getParameter("alt"));

		String tpl = "";

		try {
			tpl = TemplateFactory.getTemplate("metaAmbiente", "image").getContenuto();
		} catch (TemplateException e) {
			throw new ServletException("Image template could not be loaded", e);
		}

		// The & inside the link is written as &amp; because the URL is placed inside HTML.
		tpl = tpl.replace("@LINK@",request.getContextPath()+"/Attachment?q=get&amp;id="+imageId);
		tpl = tpl.replace("@TITLE@", imageAlt);

		tpl = FunctionParser.getInstance().postparse(request, tpl);

		this.initResponse(response);//this method prepare response conditions
		out.print(tpl);
	}

	// escapes request values before they are put into the HTML template
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities added afterwards are not escaped again. For example,
		// a<b"c becomes a&lt;b&quot;c, and null is returned as null.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
