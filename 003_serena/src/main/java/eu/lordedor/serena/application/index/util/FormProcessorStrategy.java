/*
 * Defines the steps a form handler plugs into FormProcessor. FormProcessor calls createQuery first
 * to build the query from the request parameters, then processForm after the token and captcha
 * checks. It then asks for the fail template if the response holds errors, or the success template
 * otherwise. Finally it uses setCurrentTemplate and createComponentCreator to render the reply.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

public interface FormProcessorStrategy {

	/**
	 * Read twice: once to decide whether the request token is checked, and again to append a new
	 * token to the action of the page's first form.
	 */
	public boolean useToken();

	/**
	 * This and the link text become the two parameters of the token_error added when the token is
	 * invalid.
	 */
	public String getTokenErrorLinkAddress();

	public String getTokenErrorLinkText();

	public ComponentCreator createComponentCreator(HttpServletRequest request)
			throws IndexQueryException;

	public DefaultTemplate createSuccessTemplate(HttpServletRequest request,
			MethodResponse methodResponse, Document query, Document data)
			throws IndexQueryException, TemplateException, SerenaException;

	public DefaultTemplate createFailTemplate(HttpServletRequest request,
			MethodResponse methodResponse, Document query, Document data)
			throws IndexQueryException, TemplateException, SerenaException;

	public Document createQuery(FormParamsParser formParser,
			Map<String, String[]> params, String sessionId)
			throws FormParamsParser.WrongParamsException;

	public Document processForm(HttpServletRequest request, Document query,
			MethodResponse methodResponse) throws SerenaException;

	public void setCurrentTemplate(HttpServletRequest request,
			DefaultTemplate template);

}
