package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.ObjectFilterComponentCreator;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Questa classe si occupa di filtrare i risultati di una ricerca in modo da
 * restituirli per poterli visualizzare.
 * 
 */
public class FilterMethod extends ObjectMethod {
	/** Versione obbligatoria per implementare Serializable */
	private static final long serialVersionUID = 7056907736800394318L;

	/** Nome del metodo, utilizzato per identificare il metodo nel framework. */
	public static final String METHOD_NAME = "filter";


	/** Nome del blocco di default che contiene la descrizione della classe */
	private static final String DESCRIPTION_BLOCK = "DESCRIPTION";
	/** Nome della variabile che contiene il template della descrizione della classe */
	private static final String DESCRIPTION_TAG = "CLASS_DESCRIPTION";

	/**
	 * Costruttore di default: il parentModule e' il modulo a cui appartiene il metodo corrente.
	 * 
	 * @param parentModule modulo al quale appartiene il metodo corrente
	 */
	public FilterMethod(final DefaultModule parentModule, final String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	/**
	 * In questo metodo viene costruito l'oggetto ActiveTemplate che servira` per il
	 * rendering della risposta del metodo. Il metodo e` READ_ONLY.
	 * 
	 * @param request request corrente
	 * @return ActiveTemplate costruito per soddisfare la richiesta.
	 * @throws TemplateException se si verificano problemi nella creazione del Template.
	 */
	protected ActiveTemplate getTemplate(final HttpServletRequest request) throws TemplateException {
		// The template name comes from ObjectUtils.getTemplateToUse for the request and current
		// class, so setUpCurrentClass must have run before this is called.
		return new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(), retrieveTemplateContext(), ObjectUtils.getTemplateToUse(request, currentClass)));
	}

	/**
	 * Se e` stata specificata una strada diversa rispetto a quella con cui si opera
	 * di default, allora il metodo costruisce e restituisce il parametro corretto
	 * per propagare la redefinition.
	 * 
	 * @param request HttpServletRequest corrente.
	 * @return il parametro per propagare la redefinition.
	 */
	protected String propagateTemplateRedef(final HttpServletRequest request) {
		// Always empty here, so a t parameter adds nothing to the action link; subclasses can
		// override this to append their own parameter.
		return "";
	}

	/**
	 * Il metodo esegue il filter delle classi selezionate.
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws SerenaException caso di problemi con i template, la send dei dati e parametri errati.
	 * @return Stringa di risposta
	 */
	@Override
	public String doMethod(final HttpServletRequest request, final HttpServletResponse response) throws SerenaException {
		String result = "";

		// Must run before getTemplate and before every use of currentClass below.
		setUpCurrentClass(request);
		try {
			ActiveTemplate template = getTemplate(request);
			// first template construction
			String pparam = null;
			try {
				// If the p parameter cannot be read, the link falls back to the current class.
				pparam = getParam(request, "p");
			} catch (IndexQueryException e) {
				pparam = getCurrentClass();
			}

			// Separators are written as &amp; because both links are put into template markup. The
			// @CLASS@ placeholder in the edit link is kept literally.
			String action = ConstantsBaseLibrary.getBaseURL() + BASE_LIST_LINK(request.getParameter("q")) + "&amp;" + "p" + "=" + URLEncoder.encode(String.valueOf(pparam), "UTF-8");
			String newDetailEditLink = ConstantsBaseLibrary.getBaseURL() + BASE_DETAIL_EDIT_LINK(request.getParameter("q")) + "&amp;" + "p=@CLASS@" + "&amp;" + "a";

			String prevValSearchAll = request.getParameter("KEY_search_all");
			if (prevValSearchAll != null) {
				// The previous search text is escaped before it goes back into the page. Without
				// the parameter the tag is set to an empty string, so it is always replaced.
				template.replaceTag("SEARCH_ALL_VALUE", escapeHtml(prevValSearchAll));
			} else {
				template.replaceTag("SEARCH_ALL_VALUE", "");
			}

			String doParam = request.getParameter("d");
			// Only the values publish and unpublish are carried into both links; any other d value
			// is dropped.
			if (doParam != null && (doParam.equals("publish") || doParam.equals("unpublish"))) {
				action += "&amp;d=" + request.getParameter("d");
				newDetailEditLink += "&amp;d=" + request.getParameter("d");
			}

			// retrieves the interface root
			setInterfaceRoot(BeanCache.getInstance().getInterfaceBean(currentClass));

			// propagates the data_source parameter into the action link
			if (request.getParameter("data_source") != null) {
				// Encoded as UTF-8 so the value cannot split the query string.
				action += "&amp;data_source=" + URLEncoder.encode(request.getParameter("data_source"), "UTF-8");
			}			

			if (request.getParameter("t") != null) {
				action += propagateTemplateRedef(request);
			}

			// includo i tag ajax che specificano come gestire la paginazione
			template.replaceTag("FETCH_FROM_VALUE", "0");
			template.replaceTag("CLASS", currentClass);

			// Must follow setInterfaceRoot, because the page size, title and description all read
			// the interface root. The fetch window starts at 0 and ends at the page size, e.g. 0
			// to 20 for a 20 row page.
			template.replaceTag("FETCH_TO_VALUE", retrievePageDimension(request, getInterfaceRoot())+"");

			/* Creo il componentCreator */
			PageComposer composer = new PageComposer(createComponentCreator());

			Element data = getXmlDataSkeleton(METHOD_NAME, currentClass, request);

			if (request.getParameter("title") != null) {
				// The same title is HTML-escaped for display and URL-encoded for the action link.
				template.replaceTag("TITLE", escapeHtml(request.getParameter("title")));
				action += "&amp;title=" + URLEncoder.encode(request.getParameter("title"), "UTF-8");
			} else
				template.replaceTag("TITLE", getTemplateTitle(getInterfaceRoot()));

			template.replaceTag("ACTION", action);

			// calcolo la descrizione della classe
			String description = getInterfaceRoot().elementText("description");
			// elementText gives null when there is no description child; the DESCRIPTION block
			// then stays unpublished.
			if (description != null) {
				template.replaceTagInBlock(DESCRIPTION_TAG, DESCRIPTION_BLOCK, description);
				template.publishBlock(DESCRIPTION_BLOCK);
			}

			// check if the current user can write into the current class
			User currentUser = ApplicationLibrary.retrieveCurrentUser(request);
			// The EDIT block and its links are filled and published only for users with write
			// access to the class.
			if ((new PermissionsHandler(currentUser)).classWriteAccessCheck(data, currentClass)) {
				// make editable link
				processLink2Edit(template, request, newDetailEditLink);

				template.replaceTagInBlock("CLASS", "EDIT", currentClass);
				template.publishBlock("EDIT");
			}

			// dumb template publishing
			template.publish();
			result = composer.applyTemplate(template, data, request);

		} catch (TemplateException e) {
			// Template and page composer errors are logged and rethrown unchanged; anything else
			// is logged and wrapped in a SerenaException that keeps the cause.
			LogService.getInstance().error("[FilterMethod]->problemi con i template", e);
			throw e;
		} catch (PageComposerException e) {
			LogService.getInstance().error("[FilterMethod]->problemi con i template", e);
			throw e;
		} catch (Exception e) {
			LogService.getInstance().error("[FILTER METHOD] Eccezione non gestita", e);
			throw new SerenaException("Eccezione non gestita", e);
		}

		return result;
	}

        /**
	 * Handles the link-to-edit rendering in the template. If a complex edit method has been
	 * assigned to the current class then it will be used to render the link-to-edit.
	 * 
	 * @param template template to fill with the link-to-edit
	 * @param request request so as to retrieve the default module name
	 * @param newDetailEditLink default link-to-edit code
	 */
	private void processLink2Edit(final ActiveTemplate template, final HttpServletRequest request, String newDetailEditLink) {
		// process edit link
		String editMethod = this.retrieveEditMethod();
		
		String moduleName = null;
		
		// checks whether an alien module has been assigned
		int slashIndex = editMethod.indexOf("/");
		if(slashIndex < 0) {
			moduleName = getParentModule().getName();
		}
		else {
		    moduleName = editMethod.substring(0, slashIndex);
			editMethod = editMethod.substring(slashIndex + 1);
		}
		
		// process assigned edit method from configuration
		if(editMethod.contains("complex_detail")) {
			// Any method name containing complex_detail gets the complex link for the chosen
			// module; otherwise the prebuilt default link is used.
			template.replaceTagInBlock("HREF_DETAIL_EDIT", "EDIT", createComplexDetailEditLink(request,moduleName));
		} else {
			template.replaceTagInBlock("HREF_DETAIL_EDIT", "EDIT", newDetailEditLink);
		}

		// renders the link-to-edit that always leads to the complex detail edit method
		template.replaceTagInBlock("HREF_COMPLEX_DETAIL_EDIT", "EDIT", createComplexDetailEditLink(request));

	}

	/**
	 * Converte il testo nella sua rappresentazione HTML.
	 * 
	 * @param text testo da convertire
	 * @return il testo con i caratteri speciali HTML sostituiti dalle entita`
	 */
	private static String escapeHtml(final String text) {
		// text must not be null. Only the five markup characters are replaced, e.g. a<b & "c"
		// becomes a&lt;b &amp; &quot;c&quot;.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Metodo per restituire il ComponentCreator corretto per il metodo corrente.
	 * 
	 * @return ComponentCreator corrente
	 */
	protected ComponentCreator createComponentCreator() {
		return new ObjectFilterComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(), getName(), getCurrentClass());
	}

	/**
	 * Metodo utilizzato per restituire il nome corrente del metodo
	 * 
	 * @return il nome del metodo corrente
	 */
	@Override
	protected String getName() {
		return METHOD_NAME;
	}

}
