package eu.lordedor.serena.application.core.modules;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.application.index.util.FormProcessor;
import eu.lordedor.serena.application.index.util.FormProcessorStrategy;
import eu.lordedor.serena.application.modules.object.components.complexDetailEdit.ComplexDetailEditComponentCreator;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 * Metodo generico che utilizza i form
 */
public abstract class FormMethod extends DefaultMethod implements FormProcessorStrategy
{

	/**
	 * Nome del parametro dell'url in cui e' specificata la classe dell'oggetto
	 * da utilizzare
	 */
	public final static String		CLASS_TAG					= "CLS";

	/**
	 * Nome del parametro dell'url in cui e' specificato il nome del file template
	 * da utilizzare
	 */
	public final static String		FORM_TAG					= "FORM";

	/**
	 * Indirizzo del link per tornare all'home page in caso di errori con il token
	 * di validazione
	 */
	private static final String		TOKEN_ERROR_LINK_ADDRESS	= "Index";

	/**
	 * Testo del link per tornare all'home page in caso di errori con il token di
	 * validazione
	 */
	private static final String		TOKEN_ERROR_LINK_TEXT		= "Torna all'home page";


	/**
	 * Costruttore.
	 * 
	 * @param parentModule
	 * @param defaultParameters
	 */
	public FormMethod(DefaultModule parentModule, String[] defaultParameters)
	{
		super(parentModule, defaultParameters);
	}


	/**
	 * Synchronized, so concurrent calls on the same method object run one at a time.
	 */
	public synchronized String doMethod(HttpServletRequest request, HttpServletResponse response)
		throws SerenaException
	{
		String ret;
		
		MethodResponse methodResponse = new MethodResponse(this, request);

		FormProcessor processor = new FormProcessor(this);								

		// controllo se cerca la form oppure se l'ha compilata 
		if (request.getMethod().equals("GET"))
		{
			methodResponse = doGetMethod(request, response, methodResponse, processor);
		}
		else
		{
			// Every HTTP method other than GET, HEAD included, is handled as a form submission.
			methodResponse = doPostMethod(request, response, methodResponse, processor);
		}

		// se c'e' qualche errore lo si inserisce sopra
		ret = methodResponse.getErrors(request);

		// si aggiunge il resto del contenuto
		ret += methodResponse.getContent();

		// Rendered errors come first, then the content. getErrors gives "" when there are no
		// errors.
		return ret;
	}


	/**
	 * Ritorna la form di default del modulo.
	 * 
	 * @param request
	 * @param response
	 * @return Form di default del metodo.
	 * @throws SerenaException
	 */
	protected MethodResponse doGetMethod(HttpServletRequest request, HttpServletResponse response,
											MethodResponse methodResponse, FormProcessor processor)
		throws SerenaException
	{
		MethodResponse ret = methodResponse;

		String content = "";

		// Costruisco il template.
		DefaultTemplate template = createTemplateGet(request);

		// La query da eseguire e' una get!
		Document query = createQueryGet(request, template);
		// The default returns the query unchanged; subclasses override this to run it.
		query = execQueryForGet(query, request);
		// compongo la risposta
		content = composeReply(request, query, template, "", processor);
		// aggiungo il contenuto al risultato
		ret.setContent(content);

		return ret;
	}


	/**
	 * Metodo che crea il template per il get
	 * 
	 * @param request
	 * @return
	 * @throws TemplateException
	 * @throws IndexQueryException
	 */
	protected ActiveTemplate createTemplateGet(HttpServletRequest request)
		throws TemplateException, IndexQueryException
	{
		// La form e' prelevata dalla directory form di default.
		return new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(),
														retrieveTemplateContext(),
														retrieveTemplateName(request),
														true));
	}

	/**
	 * Ritorna il nome del template.
	 * 
	 * @param request
	 * @return
	 * @throws IndexQueryException
	 */
	protected String retrieveTemplateName(HttpServletRequest request)
		throws IndexQueryException
	{
		String tplName = null;

		try
		{
			// The FORM parameter wins. If it is missing, the class name from CLS becomes the
			// template name, and an empty CLS rethrows the original exception.
			tplName = getMethodParameter(request, FORM_TAG);
		}
		catch(IndexQueryException e)
		{
			// se non e' presente il tag form si usa il class
			String className = getClassName(request);
			if( "".equals(className))
			{
				// se non c'e' neanche quello e' errore
				throw e;
			}
			tplName = className;
		}
		
		return tplName;
	}


	/**
	 * Crea la query di get.
	 * 
	 * @param request
	 * @param template
	 * @return la query
	 * @throws SerenaException
	 */
	protected Document createQueryGet(HttpServletRequest request, DefaultTemplate template)
		throws SerenaException
	{
		return QueryFactory.createQueryGet(template);
	}


	/**
	 * Esegue la query per avere la form
	 * 
	 * @param query
	 * @param request
	 * @return
	 * @throws SerenaException
	 */
	protected Document execQueryForGet(Document query, HttpServletRequest request)
		throws SerenaException
	{

		return query;
	}

	/**
	 * Crea la risposta delle modifiche.
	 * 
	 * @param request
	 * @param response
	 * @return Pagina di feed-back al utente.
	 * @throws SerenaException
	 */
	protected MethodResponse doPostMethod(HttpServletRequest request, HttpServletResponse response,
											MethodResponse methodResponse, FormProcessor processor)
		throws SerenaException
	{
		
		return processor.processForm(request, methodResponse);		
	}


	/**
	 * Componi la risposta senza errore di captcha.
	 * 
	 * @param request
	 * @param data
	 * @param template
	 * @param processor
	 * @return
	 * @throws SerenaException
	 */
	public String composeReply(HttpServletRequest request, Document data, DefaultTemplate template,
								FormProcessor processor)
		throws SerenaException
	{		
		return composeReply(request, data, template, "", processor);
	}


	/**
	 * Componi la risposta.
	 * 
	 * @param request
	 * @param data
	 * @param template
	 * @param errorCaptcha
	 *            aggiunge al token anche il tag di captcha se e' in errore
	 * @return
	 * @throws SerenaException
	 */
	public String composeReply(HttpServletRequest request, Document data, DefaultTemplate template,
								String errorCaptcha, FormProcessor processor)
		throws SerenaException
	{
		return processor.composeReply(request, data, template, errorCaptcha);
	}


	/**
	 * @see eu.lordedor.serena.application.index.util.FormProcessorStrategy#useToken()
	 * @return
	 */
	public boolean useToken()
	{
		// i methodi con form usano il token per evitare che
		// dati vengano reinseriti
		return true;
	}


	/**
	 * @see eu.lordedor.serena.application.index.util.FormProcessorStrategy#getTokenErrorLinkAddress()
	 * @return
	 */
	public String getTokenErrorLinkAddress()
	{
		return TOKEN_ERROR_LINK_ADDRESS;
	}


	/**
	 * @see eu.lordedor.serena.application.index.util.FormProcessorStrategy#getTokenErrorLinkText()
	 * @return
	 */
	public String getTokenErrorLinkText()
	{
		return TOKEN_ERROR_LINK_TEXT;
	}


	/**
	 * Crea il component creator da utilizzare nel template.
	 * 
	 * @throws IndexQueryException
	 * @see eu.lordedor.serena.application.index.util.FormProcessorStrategy#createComponentCreator(javax.servlet.http.HttpServletRequest)
	 */
	public ComponentCreator createComponentCreator(HttpServletRequest request)
		throws IndexQueryException
	{
		String className = getClassName(request);
		// Edit components are built for the requested class under the parent module's name.
		return new ComplexDetailEditComponentCreator("object", getParentModule().getName(),
														"complex_detail_edit", className);
	}


	/**
	 * Crea il template di successo.
	 * 
	 * @throws IndexQueryException
	 * @throws TemplateException
	 * @throws SerenaException
	 */
	public DefaultTemplate createSuccessTemplate(HttpServletRequest request, MethodResponse methodResponse,
													Document query, Document data)
		throws IndexQueryException, TemplateException, SerenaException
	{
		return TemplateFactory.getTemplate(retrieveDefaultTemplateContext(),
											retrieveTemplateContext(),
											retrieveTemplateName(request),
											true);
	}


	/**
	 * Crea il template di errore, copiando quello memorizzato in sessione.
	 */
	public DefaultTemplate createFailTemplate(HttpServletRequest request, MethodResponse methodResponse,
												Document query, Document data)											
		throws IndexQueryException, TemplateException, SerenaException
	{
		// Needs setCurrentTemplate to have stored a template earlier in the same session; without
		// it the cast target is null.
		return ((DefaultTemplate) request.getSession()
								.getAttribute("FORM_METHOD_TEMPLATE_CACHE")).clone();
	}


	/**
	 * @see eu.lordedor.serena.application.index.util.FormProcessorStrategy#setCurrentTemplate(javax.servlet.http.HttpServletRequest,
	 *      eu.lordedor.serena.presentation.templates.DefaultTemplate)
	 */
	public void setCurrentTemplate(HttpServletRequest request, DefaultTemplate template)
	{
		// The key is fixed, so each session holds one cached form template, and the last form
		// method to set it wins.
		request.getSession().setAttribute("FORM_METHOD_TEMPLATE_CACHE", template.clone());
	}


	/**
	 * @see eu.lordedor.serena.application.index.util.FormProcessorStrategy#createQuery(eu.lordedor.serena.application.index.util.FormParamsParser,
	 *      java.util.Map, java.lang.String)
	 */
	public Document createQuery(FormParamsParser paramParser, Map<String, String[]> params, String sessionId)
		throws FormParamsParser.WrongParamsException
	{
		// Submissions build an "insert" query by default.
		return paramParser.createSetQuery(params, "insert", sessionId);
	}


	/**
	 * Ritorna il tipo di oggetto da utilizzare.
	 * 
	 * @param request
	 * @return Tipo di oggetto da utilizzare.
	 * @throws IndexQueryException
	 */
	protected String getClassName(HttpServletRequest request)
		throws IndexQueryException
	{
		// An empty class name makes retrieveTemplateName rethrow when FORM is missing too.
		return getMethodParameter(request, CLASS_TAG, "");
	}

}
