package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * FUN_TRAIL[currentId=value,template=trail]
 */
public class TrailFunction extends CachedFunction {

	// Nome della funzione
	private static final String FUNCTION_NAME = "FUN_TRAIL";

	// Nel caso della trail questo parametro e' obbligatore, e porta l'id del menu selezionato
	private static final String CURRENT_ID_PARAM = "currentId";
	private static final String TEMPLATE_PARAM = "template";

	private final static String TEMPLATE_DEFAULT = "trail";
	private final static String TEMPLATE_CONTEXT = "menu";
	
	private static final int MAX_STEPS = 10;

	private static LogService log = LogService.getInstance();

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * Uso: FUN_TRAIL[currentId=value,template=nometemplate] (secondo valore facoltativo)
	 * Il funzionamento e': 1 - si legge il template indicato (contesto menu) 2 - si costruisce una query di tipo GET a partire dall'elemento corrente
	 * 3 - si ricavano i dati 4 - si applica il template ai dati 5 - si ritorna il risultato
	 */
	@Override
	public String doNotCachedMethod(final HttpServletRequest request, final Map<String, String> params) throws SerenaException {

		String ret = "";

		// Il valore del currentId e' un parametro e viene raccolto qui
		String currentId = retrieveParam(params, CURRENT_ID_PARAM, null);

		// Il template (context e location sono fissi) qui e' indicato dal parametro
		String templateName = retrieveParam(params, TEMPLATE_PARAM, TEMPLATE_DEFAULT);

		// Verifica (numero)
		try {
			Integer.parseInt(currentId);
		} catch (final Exception th) {
			// Logghiamo l'errore e continuiamo con currentId nullo
			LogService.getInstance().warn("[TRAIL FUNCTION] Impossibile parserizzare l'id come intero " + currentId);
			currentId = null;
		}

		if (currentId == null) {
			// Non continuiamo, ma non e' da considerare un errore vero...
			LogService.getInstance().warn("[TRAIL FUNCTION] ID della voce di menu non pervenuto: non posso disegnare il trail");
		} else {
			try {
				DefaultTemplate template = TemplateFactory.getTemplate(TEMPLATE_CONTEXT, templateName);
				// Stabilisco la query da applicare
				Document query = QueryFactory.createQueryGet(template, currentId, MAX_STEPS);
				// Ricavo il risultato da applicare
				Element data = FunctionLibrary.retrieveData(query, request);
				// Ecco il component creator
				ComponentCreator cCreator = new BaseComponentCreator(TEMPLATE_CONTEXT, TEMPLATE_CONTEXT, templateName);
				// Ed ecco quindi il page composer
				PageComposer pageComposer = new PageComposer(cCreator);
				// Componiamo
				ret = pageComposer.applyTemplate(template, data, request);

				ret = ModuleLibrary.replaceWithAccessibleAmpersand(ret);

			} catch (final TemplateException th) {
				final String errorMsg = "Problemi durante la lettura del template " + TEMPLATE_CONTEXT + "/" + templateName;
				log.error("[TRAIL FUNCTION] " + errorMsg, th);
				throw new SerenaException(errorMsg);
			} catch (final PageComposerException pcx) {
				final String errorMsg = "PageComposerException";
				log.error("[TRAIL FUNCTION] " + errorMsg, pcx);
				throw new SerenaException(errorMsg);
			} catch (final PermissionException pex) {
				final String errorMsg = "Problemi di permessi";
				log.error("[TRAIL FUNCTION] " + errorMsg, pex);
				throw new SerenaException(errorMsg);
			}

		}
		return ret;
	}
}
