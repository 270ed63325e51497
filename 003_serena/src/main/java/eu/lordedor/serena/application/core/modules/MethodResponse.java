package eu.lordedor.serena.application.core.modules;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.ErrorHandler;
import eu.lordedor.serena.application.modules.object.components.ObjectDetailComponentCreator;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * La risposta ad un metodo html.
 */

public class MethodResponse
{

	/**
	 * Null until setContent; doMethod appends it as it is.
	 */
	private String				content;

	// nome del template di dettaglio degli errori della risposta
	private final static String	METHOD_RESPONSE_DETAIL	= "method_response_detail";

	// directory a cui appartengono i template necessari per
	// rappresentare il contenuto di questa classe
	private static final String	MODULE_ERROR			= "module_error";

	// tipo dei dati trasportati, alternativa a text\html
	private String				contentType;

	// Lista degli errori insorti durante l'esecuzione del metodo.
	private Document 			errorsDoc = XSerenaLibrary.createXSerenaDocument("response"); 

	// elemento del servizio in cui si memorizzano tutti gli errori insorti
	// durante l'esecuzione del metodo
	private Element				errors	= XSerenaLibrary.selectServiceElement(errorsDoc,true);

	// Metodo servito con questa risposta.
	private DefaultMethod		method;

	// Richiesta al server.
	private HttpServletRequest	request;

	// Composer.
	private PageComposer		pagecomposer;

	/**
	 * Costruttore.
	 * 
	 * @param method
	 *            Metodo da eseguire.
	 * @param request
	 *            Richiesta al server.
	 */
	public MethodResponse(DefaultMethod method, HttpServletRequest request)
	{

		// The service element is named "get" for every response, POST included.
		errors.addAttribute("name", "get");

		this.method = method;
		this.request = request;

		// Istanza del detail creator
		ComponentCreator cc = new ObjectDetailComponentCreator("object", "detail");

		// Istanza del composer
		pagecomposer = new PageComposer(cc);
	}

	/**
	 * Aggiunge un errore alla risposta.
	 * 
	 * @param error
	 */
	private void addError(Element error)
	{

		// Aggiunge l'errore alla lista degli errori.
		errors.add(error);
	}

	
	/**
	 * Crea un errore.
	 * 
	 * @param errorCode
	 *            Codice dell'errore insorto.
	 * @param errorLevel
	 *            Tipo di errore ( 1=info, 2=warning, 3=error, 10=fatal error).
	 * @param message
	 *            Messaggio da visualizzare.
	 * @return error Elemento da inserire nella lista degli errori.
	 */
	public Element addError(String errorCode, int errorLevel, String message)
	{
		return addError( errorCode,  errorLevel, message, null);
	}
	/**
	 * Crea un errore.
	 * 
	 * @param errorCode
	 *            Codice dell'errore insorto.
	 * @param errorLevel
	 *            Tipo di errore ( 1=info, 2=warning, 3=error, 10=fatal error).
	 * @param message
	 *            Messaggio da visualizzare.
	 * @param params
	 *            Vector contenente i parametri da visualizzare nel messaggio
	 * @return error Elemento da inserire nella lista degli errori.
	 */
	public Element addError(String errorCode, int errorLevel, String message, Vector<String> params )
	{

		// The language comes from the session and may be null. The mode comes from the parent
		// module, which is 0 before that module's init.
		String language = (String) request.getSession().getAttribute("LANGUAGE");
		int			execution_mode 		= getMethod().getParentModule().getExecutionMode();

		// Parsing del messaggio
		Element ret = ErrorHandler.createErrorElement(errorCode, errorLevel, message, language,
				execution_mode, params);
		// Aggiunta dell'errore
		addError(ret);

		return ret;
	}

	

	/**
	 * Crea la stringa da mostrare in caso di errori.
	 * 
	 * @return Stringa contenente gli errori insorti
	 * @throws SerenaException
	 */
	protected String processErrors(HttpServletRequest request)
		throws SerenaException
	{

		String ret = "";

		// The error template is only loaded and applied when there are error classes; otherwise
		// the result is "".
		try
		{
			// Controlla se ci sono errori
			if (XSerenaLibrary.selectDataClasses(errorsDoc).size() != 0)
			{

				// ottiene il corretto template e lo parsa
				DefaultTemplate template = TemplateFactory.getTemplate(
																		MODULE_ERROR + "/"
																				+ METHOD_RESPONSE_DETAIL,
																		"_system_error");

				Element data = ApplicationLibrary.prepareDataForPresentation(errorsDoc);
				// Applico il template
				ret = pagecomposer.applyTemplate(template, data, request);
			}
		}
		catch (TemplateException e)
		{
			// The thrown exception carries only this fixed text, not the template error.
			throw new SerenaException("[MethodResponse] Errore nel template di "
										+ "_system_error");
		}
		catch (PageComposerException e)
		{
			throw new SerenaException("[MethodResponse] Errore nell'applicare il template di "
										+ "_system_error");
		}

		return ret;
	}

	/**
	 * Ritorna il contenuto della risposta.
	 * 
	 * @return Contenuto della risposta.
	 */
	public String getContent()
	{

		return content;
	}

	/**
	 * Definisce il contenuto della risposta.
	 * 
	 * @param content
	 *            Contenuto della risposta.
	 */
	public void setContent(String content)
	{

		this.content = content;
	}

	/**
	 * Ritorna gli errori insorti, gia' resi con il template degli errori.
	 * 
	 * @param request
	 * @return Stringa contenente gli errori insorti.
	 * @throws SerenaException
	 */
	public String getErrors(HttpServletRequest request)
		throws SerenaException
	{

		return processErrors(request);
	}

	public String getContentType()
	{

		return contentType;
	}

	public void setContentType(String contentType)
	{

		this.contentType = contentType;
	}

	private DefaultMethod getMethod()
	{

		return method;
	}

	public boolean hasErrors()
	{

		// Counts any child of the service element, while processErrors checks data classes; the
		// two tests are not the same.
		return !errors.elements().isEmpty();
	}
}
