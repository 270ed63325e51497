/*
 * Handles the detail/edit page for one object class. A GET shows either an empty form for a new
 * object or a form filled with data looked up from query-string conditions. A POST saves, saves as
 * new, updates or deletes through the inherited persistence calls. doMethod drives the flow:
 * retrieveRequestType picks the request kind from the HTTP method and parameters, write requests
 * must pass the captcha (when enabled) and then the single-use token check, and only after that
 * does processRequest run. The result is rendered through applyFormTemplate or an operation-result
 * template, and the current class is held as state on the method object, set early from the
 * request, so later steps can read it.
 */
package eu.lordedor.serena.application.modules.object;

import com.octo.captcha.service.CaptchaServiceException;

import eu.lordedor.serena.application.captcha.SerenaCaptcha;
import eu.lordedor.serena.application.captcha.TextSerenaChallenge;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.ErrorHandler;
import eu.lordedor.serena.application.index.util.FormValidator;
import eu.lordedor.serena.application.index.util.OldQueryUtilities;
import eu.lordedor.serena.application.modules.object.components.ObjectDetailEditComponentCreator;
import eu.lordedor.serena.application.tokens.FailedTokenChekException;
import eu.lordedor.serena.application.tokens.SingleUseTokenService;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.ObjectAlreadyExistsException;
import eu.lordedor.serena.dataManager.ObjectIsInconsistantException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The Class DetailEditMethod.
 */
public class DetailEditMethod extends ObjectMethod {
	private static final long serialVersionUID = 7354300896299189934L;

	/** The Constant OPERATION_RESULT_NAME. */
	public static final String OPERATION_RESULT_NAME = "operation-result";

	/** The Constant METHOD_NAME. */
	public static final String METHOD_NAME = "detail_edit";

	/** The Constant REQUEST_UNKNOWN. */
	public static final int REQUEST_UNKNOWN = -1;

	/** The Constant REQUEST_PRESENT_NEW. */
	public static final int REQUEST_PRESENT_NEW = 1;

	/** The Constant REQUEST_PRESENT_EXISTENT. */
	public static final int REQUEST_PRESENT_EXISTENT = 2;

	/** The Constant REQUEST_SAVE_NEW. */
	public static final int REQUEST_SAVE_NEW = 3;

	/** The Constant REQUEST_SAVE_AS_NEW. */
	public static final int REQUEST_SAVE_AS_NEW = 8;

	/** The Constant REQUEST_SAVE_EXISTENT. */
	public static final int REQUEST_SAVE_EXISTENT = 4;

	/** The Constant REQUEST_DELETE. */
	public static final int REQUEST_DELETE = 5;

	/** The Constant REQUEST_ERROR_CAPTCHA. */
	public static final int REQUEST_ERROR_CAPTCHA = 6;

	/** The Constant REQUEST_TOKEN_ERROR. */
	public static final int REQUEST_TOKEN_ERROR = 7;

	/** The Constant TPL_CURRENT_OPERATION_BLOCK. */
	public static final String TPL_CURRENT_OPERATION_BLOCK = "BACK_TO_CURRENT_OPERATION";

	/** The Constant TPL_CURRENT_OPERATION_HREF. */
	public static final String TPL_CURRENT_OPERATION_HREF = "HREF_CURRENT_OPERATION";
	
	/** The Constant TPL_UNDELETE_BLOCK. */
	private static final String TPL_UNDELETE_BLOCK = "UNDELETE";
	
	/** The Constant TPL_REPLACE_OLD_BLOCK. */
	private static final String TPL_REPLACE_OLD_BLOCK = "REPLACE_OLD";
	
	/**
	 * Placeholder in the rendered form HTML that processCaptcha replaces with the session's
	 * challenge text, or with an empty string when captcha is disabled.
	 */
	protected static final String CHALLENGE_TAG = "@CHALLENGE@";

	/** Request types requiring a single-use token check. */
	protected static final List<Integer> REQUEST_FOR_TOKEN = Arrays.asList(new Integer[] { REQUEST_SAVE_NEW,
			REQUEST_SAVE_EXISTENT, REQUEST_DELETE, REQUEST_SAVE_AS_NEW });

	/**
	 * Instantiates a new detail edit method.
	 * 
	 * @param defaultModule
	 *            the default module
	 * @param defaultParameters
	 *            the default parameters
	 */
	public DetailEditMethod(DefaultModule defaultModule, String[] defaultParameters) {
		super(defaultModule, defaultParameters);
	}
	
	/**
	 * Stores the raw query string in the session as LAST_NAVIGATION_MILESTONE. Requests without a
	 * p parameter, or whose r parameter contains lnm, leave the stored milestone unchanged.
	 */
	protected void setNavigationMilestone(HttpServletRequest request){
		String theClass=request.getParameter("p");
		if(theClass==null) return;
		if(request.getParameter("r")!=null && request.getParameter("r").contains("lnm")) return;				
		request.getSession().setAttribute("LAST_NAVIGATION_MILESTONE", request.getQueryString());
	}
	

	/**
	 * Process request.
	 * 
	 * @param request
	 *            the request
	 * @param requestType
	 *            the request type
	 * @return the document
	 * @throws IndexQueryException
	 *             the index query exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws DataManagerException
	 * @throws DocumentException
	 *             the document exception
	 */
	protected Document processRequest(HttpServletRequest request, int requestType) throws IndexQueryException, IOException,
			DocumentException, DataManagerException {
		// Returns null for a GET that presents a new object and for any request type not matched
		// below. A GET for an existing object returns the fetched data document, and a POST
		// returns the persistence call's result document.
		Document ret = null;
		Element baseQuery = null;
		// A GET refreshes the current class from the request and records the navigation milestone
		// before any lookup is made.
		if (request.getMethod().equals("GET")) {
			setUpCurrentClass(request);
			setNavigationMilestone(request);
			if (requestType == REQUEST_PRESENT_EXISTENT) {
				// Conditions are parsed from the old-style query string. A detail query with no
				// conditions is rejected with DataManagerException rather than run.
				baseQuery = OldQueryUtilities.buildConditionFromOldQueryString(request, this.getParentModule(), this);
				if (!queryHasConditions(baseQuery)) {
					throw new DataManagerException(
							"Impossibile eseguire query di dettaglio senza specificare parametri");
				}
				DefaultTemplate currentTemplate;
				try {
					// The fetch query is built from the same form template that will render the
					// result. A template failure is logged and rethrown as DocumentException so it
					// fits this method's declared exceptions.
					currentTemplate = new ActiveTemplate(createFormTemplate(request));
				} catch (TemplateException e) {
					LogService.getInstance().error(
							"[DetailEditMethod]-> processRequest cannot produce query through query factory " + e);
					throw new DocumentException(e);
				}
				Document queryData = QueryFactory.createQueryGet(currentTemplate, baseQuery);
				ret = ApplicationLibrary.getData(queryData, request);
			}
		} else {
			// For a POST the class comes from the posted class field, not from the query string.
			// Request types not listed in the switch leave ret null.
			setCurrentClass(request.getParameter("class"));
			switch (requestType) {
			case REQUEST_SAVE_NEW:
			case REQUEST_SAVE_AS_NEW:
				ret = callPersistenceInsert(request);
				break;
			case REQUEST_SAVE_EXISTENT:
				ret = callPersistenceUpdate(request);
				break;
			case REQUEST_DELETE:
				ret = callPersistenceDelete(request);
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Builds the href for the BACK tag. With an a parameter of several slash-separated parts, each
	 * part containing _c_ becomes a "p=<cleared class>/_a_ID/" segment and each part containing
	 * _v_ is appended escaped. For example, a = "A/B", where A holds _c_ and B holds _v_, gives
	 * base URL + edit link for q + "&amp;p=<cleared A>/_a_ID/" + escaped B.
	 */
	private String getBackLink(HttpServletRequest request){
		String ret;
		String aPar=request.getParameter("a");
		if(aPar!=null){
			String[] qsA=aPar.split("/");
			// A one-part a leaves nothing to rebuild, so the browser history is used instead.
			if(qsA.length==1) return "javascript:history.back();";
			ret=ConstantsBaseLibrary.getBaseURL() + BASE_DETAIL_EDIT_LINK(escapeHtml(request.getParameter("q"))) + "&amp;";
			for(String par:qsA){
				// Parts carrying neither marker are logged as a warning and left out of the link.
				if(par.indexOf("_c_")>-1){
					String theClass=ConstantsBaseLibrary.ClearFromSerenaQsPrefix(par);
					ret+="p=" + escapeHtml(theClass) + "/" + "_a_" + "ID" + "/";
				}
				else if(par.indexOf("_v_")>-1){
					ret+= escapeHtml(par);
				}
				else {
					LogService.getInstance().warn("[DetailEditMethod]->getBackLink: received (and ignored) unexpected qs parameter: " + par);
				}
			}
			return ret;
		}
		// Without a, a p parameter links back to the plain detail view for that path. With neither
		// parameter, history.back() is used.
		aPar=request.getParameter("p");
		if(aPar!=null){
			return ConstantsBaseLibrary.getBaseURL() + BASE_DETAIL_LINK(escapeHtml(request.getParameter("q"))) + "&amp;p=" + escapeHtml(aPar);
		}
		return "javascript:history.back();";
	}

	/**
	 * Replaces the five HTML-special characters with entities so request values can be placed in
	 * links and attributes; null passes through as null. For example, a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeHtml(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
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
	 * Apply form template.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param composer
	 *            the composer
	 * @param data
	 *            the data
	 * @return the string
	 * @throws DocumentException
	 *             the document exception
	 * @throws TemplateException
	 *             the template exception
	 * @throws PageComposerException
	 *             the page composer exception
	 * @throws ComponentCreatorException
	 *             the component creator exception
	 * @throws SerenaException
	 */
	protected String applyFormTemplate(HttpServletRequest request, HttpServletResponse response, PageComposer composer,
			Element data, String saveType) throws DocumentException, TemplateException, PageComposerException,
			ComponentCreatorException, SerenaException {

		// Renders the form page for one data element in two passes. The composer fills the form
		// template with the data, then the finaliser replaces the page-level tags such as TITLE,
		// ACTION, CLASS, REDIRECT, POST_SAVE, MODULE and BACK.
		ActiveTemplate template = new ActiveTemplate(createFormTemplate(request));
		/*
		 * if data contains a result element the query may have failed
		 */
		if (data.element("result") != null) {
			// getXserenaRequestResult fills messages, and index 0 holds the text used for the
			// error. A result code of 0 returns only the RESULT_ERROR block, and the form is not
			// composed at all.
			String[] messages = { "", "" };
			int res = ConstantsXSerena.getXserenaRequestResult(data, messages, currentClass);
			if (res == 0) {
				String theError = EditLibrary.processError(messages[0], getCurrentClass());
				// Tags are stripped so the message goes into the block as plain text.
				theError = ApplicationLibrary.stripTags(theError);
				template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", theError);
				template.publishBlock("RESULT_ERROR");
				template.publish();
				return template.getContenuto();
			}

		}
		// Looks up the instance element anywhere under data by the current class name. If it is
		// null, the AUTH block below is not published.
		Element istanceID = ((Element) data.selectSingleNode(".//" + getCurrentClass()));
		String action = ConstantsBaseLibrary.getCorrectUrl(ConstantsBaseLibrary.getBaseURL() + "?"
				+ request.getQueryString());
		// interfaceRoot is not declared in this class and is overwritten here with the current
		// class's interface bean before the title is taken from it.
		interfaceRoot = BeanCache.getInstance().getInterfaceBean(getCurrentClass());
		
		ActiveTemplate finaliser = new ActiveTemplate((composer.applyTemplate(template, data, request)));
		finaliser.replaceTag("TITLE", getTemplateTitle(interfaceRoot));
		
		// A single-use token is added to the action URL, so a POST from this form can pass the
		// token check that doMethod applies to write requests.
		action=SingleUseTokenService.addTokenToQueryString(request.getSession(), action);
		finaliser.replaceTag("ACTION", action);
		
		finaliser.replaceTag("CLASS", getCurrentClass());
		// The r parameter is echoed back as REDIRECT after escaping; a missing r leaves the tag
		// empty.
		if (request.getParameter("r") != null) {
			finaliser.replaceTag("REDIRECT", escapeHtml(request.getParameter("r")));
		} else {
			finaliser.replaceTag("REDIRECT", "");
		}
		// The saveType values passed by doMethod, post_save_new and post_save, are the same
		// strings that retrieveRequestType compares forced_post_save against.
		finaliser.replaceTag("POST_SAVE", saveType);

		User currentUser = ApplicationLibrary.retrieveCurrentUser(request);
		// PUBLISH is shown only when the user may publish this instance. AUTH also needs an
		// instance element and receives that instance's ID text.
		if (new PermissionsHandler(currentUser).instancePublishAccessCheck(data, getCurrentClass())) {
			finaliser.publishBlock("PUBLISH");
			if (istanceID != null) {
				finaliser.replaceTagInBlock("INSTANCE", "AUTH", istanceID.elementText("ID"));
				finaliser.publishBlock("AUTH");
			}
		}

		finaliser.replaceTag("MODULE", getEstimatedModule(request));
		finaliser.replaceTag("BACK", getBackLink(request));
		finaliser.publish();
		return finaliser.getContenuto();
	}

	/**
	 * Chooses the template from the request and the current class, so the current class must be
	 * set before this is called.
	 */
	protected DefaultTemplate createFormTemplate(HttpServletRequest request) throws TemplateException {
		return TemplateFactory.getTemplate(retrieveDefaultTemplateContext(), retrieveTemplateContext(),
				ObjectUtils.getTemplateToUse(request, getCurrentClass()));
	}

	/*
	 * (non-Javadoc)
	 * @see eu.lordedor.serena.application.modules.object.ObjectMethod#doMethod(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		// Order matters here. The class is set, the request type is derived, write requests pass
		// the captcha and then the token check, and only then is persistence touched. The page
		// composer is created afterwards, so it sees the class that processRequest may have reset.
		String result = "";
		try {
			setUpCurrentClass(request);
			Element data = null;
			Document persistenceResult = null;
			int currentRequestType = retrieveRequestType(request);
			// The captcha is checked only for the four write request types and only when it is
			// enabled. A failed captcha becomes REQUEST_ERROR_CAPTCHA and skips both the token
			// check and persistence.
			if(REQUEST_FOR_TOKEN.contains(currentRequestType) && SerenaCaptcha.isCaptchaEnabled(request) && !checkCaptcha(request)){
				currentRequestType = REQUEST_ERROR_CAPTCHA;
			}
			else {
				boolean validToken=true;
				if(REQUEST_FOR_TOKEN.contains(currentRequestType)){
					// For write requests the token starts as invalid. If checkToken throws, the
					// type becomes REQUEST_TOKEN_ERROR and nothing is written. If it returns
					// false, the type is kept but processRequest is skipped, so persistenceResult
					// stays null.
					validToken=false;
					try {
						validToken=SingleUseTokenService.checkToken(request);
					} catch (FailedTokenChekException e) {
						currentRequestType=REQUEST_TOKEN_ERROR;
					}
				}
				if(validToken) persistenceResult = processRequest(request, currentRequestType);
			}
			PageComposer composer = createPageComposer(request);
			switch (currentRequestType) {
			case REQUEST_PRESENT_NEW:
				// Getting the skeleton of data
				data = getXmlDataSkeleton(getCurrentClass(), request);
				// Applying the template
				result = applyFormTemplate(request, response, composer, data, "post_save_new");
				// Only the form pages go through processCaptcha to fill the challenge placeholder;
				// operation-result pages do not.
				result = processCaptcha(request, result);
				break;
			case REQUEST_PRESENT_EXISTENT:
				// Preparing the retrieved data
				data = ApplicationLibrary.prepareDataForPresentation(persistenceResult);
				// Applying the template
				result = applyFormTemplate(request, response, composer, data, "post_save");
				result = processCaptcha(request, result);
				break;
			// All write outcomes share one operation-result page, built from the persistence
			// result and the request type.
			case REQUEST_SAVE_NEW:
			case REQUEST_SAVE_AS_NEW:
			case REQUEST_SAVE_EXISTENT:
			case REQUEST_DELETE:
				result = EditLibrary.buildOperationResult(request, composer, persistenceResult, currentClass,
						retrieveDefaultTemplateContext(getOperationResultName()),
						retrieveTemplateContext(getOperationResultName()), currentRequestType, false);
				break;
			// A captcha failure renders the generic system error template with an error document.
			// The language is taken from the session's LANGUAGE attribute.
			case REQUEST_ERROR_CAPTCHA:
				DefaultTemplate t = TemplateFactory.getTemplate("module_error/detail", "_system_error");
				String language = (String) request.getSession().getAttribute("LANGUAGE");
				Document error = ErrorHandler.createErrorDocument("unrecognized_captcha",
						0, "Riconoscimento captcha fallito", language, getParentModule().getExecutionMode(), null);
				result = composer.applyTemplate(t, ApplicationLibrary.prepareDataForPresentation(error), request);
				break;
			// A token failure shows a fixed HTML explanation in the operation-result error
			// template, and the posted data is not saved.
			case REQUEST_TOKEN_ERROR:
				result = EditLibrary.buildOperationResultErrorTemplate(request,
						currentClass, 
						retrieveDefaultTemplateContext(getOperationResultName()),
						retrieveTemplateContext(getOperationResultName()),
						"non &egrave; stato possibile portare a termine con successo la richiesta." +
						"<br />" +
						"Le possibili cause sono:" +
						"<br/><ul>" +
						"\t<li>Il salvataggio &egrave; stato ripetuto in seguito alla pressione del pulsante &quot;indietro&quot; del browser. <strong>Suggerimento: non utilizzare mai il tasto indietro del browser, ma i link e i bottoni presenti nell'applicazione!</strong></li>" +
						"\t<li>La sessione &egrave; scaduta per inattivit&agrave;: &egrave; necessario <strong>rifare logon.</strong></li>" +
						"</ul>" +
						"Purtroppo eventuali dati immessi andranno persi.",  
						false);
			}
		} catch (ObjectAlreadyExistsException e) {
			// For a duplicate insert, the failed query is rebuilt from the request. If that
			// rebuild fails, the stack trace is printed and whatever query the exception already
			// carries is used.
			try {
				e.setFailedQuery(buildQueryInsert(request));
			} catch (IndexQueryException e1) {
				e1.printStackTrace();
			}
			result = createDuplicateEntryOperationResult(e.getFailedQuery(), request);
		} catch (ObjectIsInconsistantException e) {
			// Missing mandatory fields produce an operation-result error page instead of an
			// exception.
			result = EditLibrary.buildOperationResultErrorTemplate(request,
					currentClass, 
					retrieveDefaultTemplateContext(getOperationResultName()),
					retrieveTemplateContext(getOperationResultName()),
					"Alcuni campi obbligatori non sono  stati valorizzati",  
					false);
		} catch (TemplateException e) {
			// The listed exception types are logged and rethrown unchanged, and
			// PermissionException is rethrown without logging. Anything else is logged and wrapped
			// in SerenaException.
			LogService.getInstance().error("[DETAIL_EDIT_METHOD] Problemi con i Template", e);
			throw e;
		} catch (PageComposerException e) {
			LogService.getInstance().error("[DETAIL_EDIT_METHOD] Problemi con il Page Composer", e);
			throw e;
		} catch (PermissionException e) {
			throw e;
		} catch (IndexQueryException e) {
			LogService.getInstance().error("[DETAIL_EDIT_METHOD]", e);
			throw e;
		} catch (DataManagerException e) {
			LogService.getInstance().error("[DETAIL_EDIT_METHOD] Problemi con il DataManager", e);
			throw e;
		} catch (Exception e) {
			LogService.getInstance().error("[DETAIL_EDIT_METHOD] Eccezione non gestita", e);
			throw new SerenaException("Eccezione non gestita", e);
		}
		return result;
	}
	
	/**
	 * Builds the error page for a duplicate entry, looking up the existing instance by its key attributes.
	 * 
	 * @param failedQuery
	 * @param request
	 * @throws SerenaException 
	 */
	private String createDuplicateEntryOperationResult(Document failedQuery, HttpServletRequest request) throws SerenaException {
		// Looks up the instance that clashed with the insert. It builds a select query for the
		// same class, adds one condition per key item of the entity bean using the value from the
		// failed insert, and runs the query on the real persistence. It then picks the
		// DUPLICATE_ENTRY, DUPLICATE_DELETED_ENTRY, DUPLICATE_ENTRY_NO_PERMISSION or
		// RECOVER_IMPOSSIBLE message text from the template.
		String ret="";
		String instanceId=""; 
		String errorMessage="";
		ActiveTemplate template = new ActiveTemplate(
				TemplateFactory.getTemplate(retrieveDefaultTemplateContext(getOperationResultName()),
						retrieveTemplateContext(getOperationResultName()),
						this.getCurrentClass()));
		Element failedInstance=XSerenaLibrary.selectFirstDataClass(failedQuery);
		String instanceName=failedInstance.getName();
		Document query=XSerenaLibrary.createSelectQuery(instanceName);
		Element queryInstance=XSerenaLibrary.selectFirstDataClass(query);
		// target * is set on the query's class element before the key conditions are added.
		queryInstance.addAttribute("target", "*");
		try {
			Element entityBean=BeanCache.getInstance().getEntityBean(instanceName);
			Element interfaceBean=BeanCache.getInstance().getInterfaceBean(getCurrentClass());
			
			List<Element> items=(List) entityBean.selectNodes("//item[key = 1]");
			// Without items marked key = 1 no lookup is possible, so the RECOVER_IMPOSSIBLE text
			// is returned straight away.
			if(items.isEmpty()){
				LogService.getInstance().error("DetailEditMethod->createDuplicateEntryOperationResult: impossibile reperire istanza esistente perch\u00e8 non sono state definite le chiavi do " + instanceName + " a livello di SDT!");
				errorMessage += template.getBlockContent("RECOVER_IMPOSSIBLE");
				return EditLibrary.buildOperationResultErrorTemplate(request,
						getCurrentClass(), 
						template,
						errorMessage,  
						false);
			}
			for(Element item:items){
				String slotName=ComponentLibrary.getStringParam("name", item);
				String xmlSlotName=item.element("xml").elementText("class");
				String slotValue=null;
				// The value is read by the slot's own name only when xml/class is present but
				// empty; otherwise it is read by xml/name. For example, an item named code with
				// xml name cod and no xml/class element reads the failed instance's cod child.
				if (xmlSlotName != null && xmlSlotName.isEmpty()) {
					slotValue=failedInstance.elementText(slotName);
				} else {
					slotValue=failedInstance.elementText(item.element("xml").elementText("name"));
				}
				Element condition=XmlLibrary.createCDataElement(slotName, slotValue);
				XSerenaLibrary.addCondition(queryInstance, condition);
			}
			Document existingData = Index.getPersistence().getRealPersistence().get(query);
			Element instance=XSerenaLibrary.selectFirstDataClass(existingData);
			User currentUser = ApplicationLibrary.retrieveCurrentUser(request);
			PermissionsHandler ph=new PermissionsHandler(currentUser);
			
			// With no match, only the plain duplicate message is added and @ID@ later becomes an
			// empty string.
			if(instance==null) {
				errorMessage += template.getBlockContent("DUPLICATE_ENTRY");
			}
			else if(ph.canPublish(instance, instanceName)){
				instanceId=instance.elementText("ID");
				// new Boolean(String) is true only for "true" in any letter case, so a missing
				// deletion_flag reads as false.
				boolean isDeleted=new Boolean(instance.elementText("deletion_flag"));
				String theOldObject=quickDrawInstance(request, instance, interfaceBean);
				template.publishBlock(TPL_REPLACE_OLD_BLOCK);
				template.replaceTagInBlock("OLD_OBJECT", "EXISTING", theOldObject);
				template.publishBlock("EXISTING");
				if(isDeleted){
					template.publishBlock(TPL_UNDELETE_BLOCK);
					errorMessage += template.getBlockContent("DUPLICATE_DELETED_ENTRY");
				}
				else {
					errorMessage += template.getBlockContent("DUPLICATE_ENTRY");
				}
			}
			else {
				errorMessage += template.getBlockContent("DUPLICATE_ENTRY_NO_PERMISSION");
				
			}
			
			
		} catch (DocumentException e) {
		    // A failure to read the beans is reported as DataManagerException naming the instance
		    // class.
		    throw new DataManagerException("Impossibile leggere il bean di " + instanceName);
		}
		ret=EditLibrary.buildOperationResultErrorTemplate(request,
				getCurrentClass(), 
				template,
				errorMessage,  
				false);
		// @ID@ is replaced after the whole page is built, so it is filled anywhere in the output,
		// including the published blocks.
		ret=ret.replace("@ID@", instanceId);
		return ret;
	}
	
	/**
	 * Summarises an instance as one "label: value<br />" line per interface item that has a list
	 * child, using the item's detail text as the label. For example, detail Colour, name col and
	 * an instance value red give "Colour: red<br />". Any failure, such as a missing node, becomes
	 * SerenaException.
	 */
	protected String quickDrawInstance(HttpServletRequest request, Element theInstance, Element interfaceBean) throws SerenaException {
		try {
			List<Element> items=(List) interfaceBean.selectNodes("//item[list]");
			String objSummary="";
			for(Element item:items){
				objSummary+=item.elementText("detail") + ": " + theInstance.selectSingleNode("//" + item.elementText("name")).getText() + "<br />";
			}
			return objSummary;
		} catch (Exception any) {
			throw new SerenaException("[DetailEditMethod->drawInstance: cannot draw the existing instance");
		}
		
	}
	/**
	 * Draws the instance through the form template.
	 * 
	 * @param request
	 * @param theInstance
	 * @return
	 * @throws SerenaException
	 */
	protected String drawInstance(HttpServletRequest request, Element theInstance) throws SerenaException {
		// Renders an instance with the same template choice as createFormTemplate and a freshly
		// created composer. Every error is reported as SerenaException.
		try {
			DefaultTemplate template = TemplateFactory.getTemplate(retrieveDefaultTemplateContext(),
					retrieveTemplateContext(), ObjectUtils.getTemplateToUse(request, getCurrentClass()));
			PageComposer composer = createPageComposer(request);
			return composer.applyTemplate(template, theInstance, request);
		} catch (Exception any) {
			throw new SerenaException("[DetailEditMethod->drawInstance: cannot draw the existing instance");
		}
	}
	

	/**
	 * Gets the xml data skeleton.
	 * 
	 * @param classStr
	 *            the class string
	 * @return the xml data skeleton
	 */
	protected Element getXmlDataSkeleton(String classStr, HttpServletRequest request) {
		/*
		 * Create the skeleton document
		 */
		Document document = DocumentHelper.createDocument();
		// Builds an empty service/<class> tree for the new-object form, with one empty child per
		// entity attribute that has an xml name. An s parameter pre-fills values: it is split on
		// slashes, an _a_ part names an attribute that needs a detail_edit label, and the next _v_
		// part gives its value.
		Element rootElement = document.addElement("service");
		Element currentElement = rootElement.addElement(classStr);
		String summaryParam = request.getParameter("s");
		try {
			Element entityBean = BeanCache.getInstance().getEntityBean(classStr);
			if (summaryParam != null) {
				/*
				 * we have s parameter we need to add a virtual node with summary content
				 */
				Element interfaceBean = BeanCache.getInstance().getInterfaceBean(classStr);
				/*
				 * begin parsing summary;
				 */
				String lastAttr = "";
				String lastAttrLabel = "";
				Element tmp = null;
				// For example, if the _a_ part clears to colour and the following _v_ part clears
				// to red, the skeleton gets a child _a_colour holding red as CDATA.
				String[] summaryParamV = summaryParam.split("/");
				for (String val : summaryParamV) {
					if (val.contains("_a_")) {
						lastAttr = ConstantsBaseLibrary.ClearFromSerenaQsPrefix(val);
						tmp = (Element) interfaceBean.selectSingleNode("//item[name='" + lastAttr + "']");
						if (tmp != null && tmp.element("detail_edit") != null) {
							lastAttrLabel = tmp.elementText("detail_edit");
						} else {
							// An attribute that is missing from the interface bean or has no
							// detail_edit label sets lastAttr to null, so its value part is
							// ignored.
							lastAttr = null;
						}
					} else if (val.contains("_v_")) {
						// Exact value of last assignable attribute
						if (lastAttr != null) {
							// if we don't have last attribute do nothing!
							String theValue = ConstantsBaseLibrary.ClearFromSerenaQsPrefix(val);
							String virtualAttrName = "_a_" + lastAttr;
							// adding the virtual item to the beans if missing
							if (entityBean.selectSingleNode("//item[name='" + virtualAttrName + "']") == null) {
								// adding description to entity bean
								Element theNewVirtualItem = entityBean.element("attributes").addElement("item");
								Element tmpEl = theNewVirtualItem.addElement("name");
								tmpEl.setText(virtualAttrName);
								tmpEl = theNewVirtualItem.addElement("type");
								tmpEl.setText(new Integer(35).toString());
								tmpEl = theNewVirtualItem.addElement("xml");
								tmpEl = tmpEl.addElement("name");
								tmpEl.setText(virtualAttrName);
								// adding description to interface bean
								theNewVirtualItem = interfaceBean.element("attributes").addElement("item");
								tmpEl = theNewVirtualItem.addElement("name");
								tmpEl.setText(virtualAttrName);
								tmpEl = theNewVirtualItem.addElement("detail_edit");
								tmpEl.setText(lastAttrLabel);
								tmpEl = theNewVirtualItem.addElement("heading");
								tmpEl.setText("1");
							}
							// The value child is added whether or not the virtual item already
							// existed in the beans.
							Element itemElement = currentElement.addElement(virtualAttrName);
							XmlLibrary.setCDATA(itemElement, theValue);
						}
					}
				}
			}
			/*
			 * Adding actual structure one node for each attribute
			 */
			Collection<Element> elements = entityBean.element("attributes").elements("item");
			// Attributes without an xml/name element are skipped.
			for (Element element : elements) {
				if (element.element("xml") != null && element.element("xml").element("name") != null) {
					String itemName = element.element("xml").elementText("name");
					currentElement.addElement(itemName);
				}
			}
		} catch (DocumentException e) {
			// A bean read failure is only logged, and the skeleton built so far is still returned.
			LogService.getInstance().error("[ObjectMethod].getXmlDataSkeleton-su classe " + classStr, e);
		}

		log.debug(rootElement.asXML());
		return rootElement;
	}

	/**
	 * Retrieve request type.
	 * 
	 * @param request
	 *            the request
	 * @return the int
	 */
	protected int retrieveRequestType(HttpServletRequest request) {
		// A GET with no a parameter, and a p parameter that differs from the current class,
		// presents an existing object; any other GET presents a new one. A POST sets the current
		// class from the class parameter and maps forced_post_save to a request type: post_save to
		// existing save, post_save_new to new, post_save_as_new to save as new, post_delete to
		// delete. Any other value gives REQUEST_UNKNOWN.
		int ret = REQUEST_UNKNOWN;
		if (request.getMethod().equals("GET")) {
			if (request.getParameter("a") == null && request.getParameter("p") != null
					&& !request.getParameter("p").equals(this.getCurrentClass())) {
				ret = REQUEST_PRESENT_EXISTENT;
			} else
				ret = REQUEST_PRESENT_NEW;
		} else {
			this.setCurrentClass(request.getParameter("class"));
			if (request.getParameter("forced_post_save").equals("post_save")) {
				ret = REQUEST_SAVE_EXISTENT;
			} else if (request.getParameter("forced_post_save").equals("post_save_new")) {
				ret = REQUEST_SAVE_NEW;
			} else if (request.getParameter("forced_post_save").equals("post_save_as_new")) {
				ret = REQUEST_SAVE_AS_NEW;
			} else if (request.getParameter("forced_post_save").equals("post_delete")) {
				ret = REQUEST_DELETE;
			}
		}
		return ret;
	}

	/**
	 * Process captcha.
	 * 
	 * @param request
	 *            the request
	 * @param result
	 *            the result
	 * @return the string
	 * @throws CaptchaServiceException
	 *             the captcha service exception
	 * @throws PermissionException
	 *             the permission exception
	 */
	private String processCaptcha(HttpServletRequest request, String result) throws CaptchaServiceException,
			PermissionException {
		if (SerenaCaptcha.isCaptchaEnabled(request)) {
			TextSerenaChallenge chal = TextSerenaChallenge.getInstance();
			/*
			 * Adding captcha
			 */
			String challenge = chal.getTextChallengeForID(request.getSession().getId());
			// The challenge text is fetched by session id, so each session sees its own challenge.
			result = result.replace(CHALLENGE_TAG, challenge);
		} else {
			result = result.replace(CHALLENGE_TAG, "");
		}
		return result;
	}

	/**
	 * Creates the page composer.
	 * 
	 * @param request
	 *            the request
	 * @return the page composer
	 */
	private PageComposer createPageComposer(HttpServletRequest request) {
		/*
		 * Preparing parameters for a the component Creator for details
		 */
		ObjectDetailEditComponentCreator odecc = createComponentCreator();
		/*
		 * adding prepath to Component creator
		 */
		odecc.setPre_assignment_qs(request.getParameter("a"));
		// The component creator receives the a parameter as its pre-assignment path. Its publish
		// flag comes from whether the current user has full permission on the current class.
		boolean publishPermission = new PermissionsHandler(ApplicationLibrary.retrieveCurrentUser(request))
				.hasFullClassPermission(getCurrentClass());
		odecc.setPublish(publishPermission);
		return new PageComposer(odecc);
	}

	/**
	 * Creates the component creator.
	 * 
	 * @return the object detail edit component creator
	 */
	protected ObjectDetailEditComponentCreator createComponentCreator() {
		return new ObjectDetailEditComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(),
				getName(), getCurrentClass());
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	/**
	 * Check captcha.
	 * 
	 * @param httpServletRequest
	 *            the http servlet request
	 * @return true, if successful
	 */
	public static boolean checkCaptcha(HttpServletRequest httpServletRequest) {
		// Delegates to FormValidator, so captcha checking is shared with other forms that use it.
		return FormValidator.checkCaptcha(httpServletRequest);
	}

	/**
	 * The name that selects the operation-result template contexts in doMethod and
	 * createDuplicateEntryOperationResult; subclasses can override it to point those pages
	 * elsewhere.
	 */
	protected String getOperationResultName() {
		return OPERATION_RESULT_NAME;
	}

}
