package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

/**
 * Funzioni comuni ai metodi di modifica degli oggetti: query di salvataggio e template
 * dell'esito dell'operazione.
 */
public class EditLibrary {

	/**
	 * Messaggio d'errore della persistenza mostrato all'utente per la classe indicata.
	 */
	public static String processError(String message, String className) {
		return message;
	}

	/**
	 * Template "operation-result" della classe: blocco RESULT_SUCCESS o RESULT_ERROR e link
	 * al dettaglio, alla modifica e al filtro dell'istanza trattata.
	 */
	public static String buildOperationResult(HttpServletRequest request, PageComposer composer,
			Document persistenceResult, String className, String defaultTplContext, String tplContext,
			int operationType, boolean complex) throws SerenaException {
		ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(defaultTplContext, tplContext, className));
		String[] messages = { "", "" };
		int result = ConstantsXSerena.getXserenaRequestResult(persistenceResult, messages, className);
		// new_id -1 senza cancellazione: nessuna istanza soddisfa la condizione, nulla e' stato salvato
		if (result == 1 && operationType != DetailEditMethod.REQUEST_DELETE && messages[1].equals("-1")) {
			result = ConstantsXSerena.XSERENA_RESULT_ERROR;
			messages[0] = "nessuna scheda trovata";
		}
		if (result == 1) {
			template.publishBlock("RESULT_SUCCESS");
		} else {
			template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", processError(messages[0], className));
			template.publishBlock("RESULT_ERROR");
		}
		String id = null;
		if (operationType != DetailEditMethod.REQUEST_DELETE) {
			id = messages[1];
		}
		return publishWithLinks(request, template, className, id, complex);
	}

	public static String buildOperationResultErrorTemplate(HttpServletRequest request, String className,
			String defaultTplContext, String tplContext, String message, boolean complex) throws SerenaException {
		ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(defaultTplContext, tplContext, className));
		return buildOperationResultErrorTemplate(request, className, template, message, complex);
	}

	/**
	 * I link all'istanza portano il segnaposto @ID@, che il chiamante puo' sostituire.
	 */
	public static String buildOperationResultErrorTemplate(HttpServletRequest request, String className,
			ActiveTemplate template, String message, boolean complex) {
		template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", message);
		template.publishBlock("RESULT_ERROR");
		return publishWithLinks(request, template, className, "@ID@", complex);
	}

	/**
	 * Sostituisce i link al dettaglio, alla modifica e al filtro (id null: link alla sola classe)
	 * e pubblica il template.
	 */
	private static String publishWithLinks(HttpServletRequest request, ActiveTemplate template,
			String className, String id, boolean complex) {
		String q = request.getParameter("q");
		String base = ConstantsBaseLibrary.getBaseURL();
		String detail;
		String detailEdit;
		if (complex) {
			String instance = "/CLS=" + className;
			if (id != null) {
				instance += "/ID=" + id;
			}
			detail = base + ObjectMethod.BASE_COMPLEX_DETAIL_LINK(q) + instance;
			detailEdit = base + ObjectMethod.BASE_COMPLEX_DETAIL_EDIT_LINK(q) + instance;
		} else {
			String instance = "&p=" + className;
			if (id != null) {
				instance += "/_a_ID/_v_" + id;
			}
			detail = base + ObjectMethod.BASE_DETAIL_LINK(q) + instance;
			detailEdit = base + ObjectMethod.BASE_DETAIL_EDIT_LINK(q) + instance;
		}
		template.replaceTag("HREF_DETAIL", ConstantsBaseLibrary.getCorrectUrl(detail));
		template.replaceTag("HREF_DETAIL_EDIT", ConstantsBaseLibrary.getCorrectUrl(detailEdit));
		template.replaceTag("HREF_FILTER", ConstantsBaseLibrary.getCorrectUrl(
				base + ObjectMethod.BASE_FILTER_LINK(q) + "&p=" + className));
		// ritorno all'ultima pagina di navigazione memorizzata da DetailEditMethod
		Object milestone = request.getSession().getAttribute("LAST_NAVIGATION_MILESTONE");
		if (milestone != null) {
			template.replaceTagInBlock(DetailEditMethod.TPL_CURRENT_OPERATION_HREF, DetailEditMethod.TPL_CURRENT_OPERATION_BLOCK,
					ConstantsBaseLibrary.getCorrectUrl(base + "?" + milestone));
			template.publishBlock(DetailEditMethod.TPL_CURRENT_OPERATION_BLOCK);
		}
		template.publish();
		return template.getContenuto();
	}

	/**
	 * Sostituisce @MODULE@ e @METHOD@ nel contenuto composto.
	 */
	public static String postParsing(String content, String moduleName, String methodName) {
		return content.replace("@MODULE@", moduleName).replace("@METHOD@", methodName);
	}

	/**
	 * Link (gia' con &amp;amp;) alla modifica dell'istanza; senza id porta al form vuoto della classe.
	 */
	public static String createDetaiEditlLink(HttpServletRequest request, String className, String id) {
		String ret = ConstantsBaseLibrary.getBaseURL() + ObjectMethod.BASE_DETAIL_EDIT_LINK(request.getParameter("q"))
				+ "&amp;p=" + className;
		if (id != null) {
			ret += "/_a_ID/_v_" + id;
		}
		return ret;
	}

	/**
	 * Query di salvataggio (update, o delete per i form di cancellazione) dai parametri del form.
	 */
	public static Document createXML(Map<String, String[]> params, String sessionId) throws FormParamsParser.WrongParamsException {
		String operation = "update";
		if (FormParamsParser.isADeleteForm(params)) {
			operation = "delete";
		}
		return new FormParamsParser().createSetQuery(params, operation, sessionId);
	}

	/**
	 * Tipo di operazione del form: cancellazione, nuova istanza o modifica di una esistente.
	 */
	public static int retrieveOperationType(Map<String, String[]> params) {
		if (FormParamsParser.isADeleteForm(params)) {
			return DetailEditMethod.REQUEST_DELETE;
		}
		if (FormParamsParser.isMainInstanceANewObject(params)) {
			return DetailEditMethod.REQUEST_SAVE_NEW;
		}
		return DetailEditMethod.REQUEST_SAVE_EXISTENT;
	}
}
