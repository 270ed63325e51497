package eu.lordedor.serena.application.index.constants;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.ErrorHandler;
import eu.lordedor.serena.application.modules.object.components.ObjectDetailComponentCreator;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

/**
 * Html dell'errore di un modulo, che prende il posto del suo contenuto.
 */
public class HTMLErrorMessage {

	private static final int ERROR_LEVEL = 0;

	/**
	 * Errore composto con il template module_error; se la composizione fallisce, il solo
	 * messaggio (senza tag html) in un div di classe module_error.
	 */
	public static String asModuleError(HttpServletRequest request, SerenaException e, int executionMode) {
		try {
			String language = (String) request.getSession().getAttribute("LANGUAGE");
			Document error = ErrorHandler.createErrorDocument(e.getErrorCode(), ERROR_LEVEL, e.getMessage(),
					language, executionMode, e.getErrorMessageParams());
			DefaultTemplate template = TemplateFactory.getTemplate("module_error/detail", "_system_error");
			return new PageComposer(new ObjectDetailComponentCreator("object", "detail")).applyTemplate(
					template, ApplicationLibrary.prepareDataForPresentation(error), request);
		} catch (Exception ex) {
			LogService.getInstance().error("[HTML ERROR MESSAGE] Impossibile applicare il template d'errore", ex);
			return "<div class=\"module_error\">" + ApplicationLibrary.stripTags(e.getMessage() + "") + "</div>";
		}
	}
}
