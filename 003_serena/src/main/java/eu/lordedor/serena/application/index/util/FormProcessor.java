package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.captcha.SerenaCaptcha;
import eu.lordedor.serena.application.captcha.TextSerenaCaptcha;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.tokens.FailedTokenChekException;
import eu.lordedor.serena.application.tokens.SingleUseTokenService;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Classe che fornisce strumenti per processare una form generica.
 * In particolare implementa un template method che definisce lo scheletro da
 * seguire per applicare il data flow standard di una form.   
 *
 */
public class FormProcessor {

	/*******************************************
	 * STATIC DECLARATIONS
	 ********************************************/
	private static final String CAPTCHA_MARKER = "CAPTCHA";
	private static final String ACTION_PREFIX = "action=\"";
 	
	
	private FormProcessorStrategy processorStrategy;
	
	
	/**
	 * Define which operation should a FormProcessor perform.
	 * @param processorStrategy
	 */
	public FormProcessor(FormProcessorStrategy processorStrategy){
		// assign a processor strategy to formStategy
		setProcessorStrategy(processorStrategy);
	}
	
	/**
	 * Processa una richiesta HTTP impostando il progessor contenuto come oggetto strategy.
	 * 
	 * @param request
	 * @param methodResponse
	 * @return
	 * @throws SerenaException
	 */
	public MethodResponse processForm(HttpServletRequest request, MethodResponse methodResponse) 
																			throws SerenaException {
		// preparing values
		MethodResponse ret = methodResponse;
		String content = "";
		FormParamsParser formParser = new FormParamsParser();
		Map<String, String[]> params = request.getParameterMap();
		String sessionId = request.getSession().getId();
		Document query = null;
		
		// creating query
		try {
			query = getProcessorStrategy().createQuery(formParser, params, sessionId);
		} catch (FormParamsParser.WrongParamsException e) {
			throw new SerenaException("[FormMethod] Wrong Param Parser error", e);
		}
		
		// checking token
		// TODO: si tolga l'if
		boolean validToken=true;
		if(getProcessorStrategy().useToken()){
			try {
				validToken = SingleUseTokenService.checkToken(request);
			} catch (FailedTokenChekException e) {
				validToken=false;
			}
		}
		
		
		String errorCaptcha = "";
		if(!validToken){
			Vector<String> errorParams = new Vector<String>();
			errorParams.add(getProcessorStrategy().getTokenErrorLinkAddress());
			errorParams.add(getProcessorStrategy().getTokenErrorLinkText());
			methodResponse.addError("token_error", 2, 
									"Invalid token.", errorParams);
		}
			
		// checking captcha
		if( ! FormValidator.checkCaptcha(request) ){
			String message = "Il captcha di controllo non e\' valida";
			Element error = methodResponse.addError("invalid_captcha", 
								1 , message);
			errorCaptcha = ErrorHandler.getErrorMessage(error);
		}
		
		
		Document data = getProcessorStrategy().processForm(request, query, methodResponse);
	
		
		// template composing
		if(methodResponse.hasErrors()) {
			content = reload(request, methodResponse, query, data, errorCaptcha);
		}
		else {
			content = composeReply(request, methodResponse, query, data);
		}
		ret.setContent(content);
		
		return ret;
	}
	
	
	
	/**
	 * 
	 */
	protected String reload(HttpServletRequest request, MethodResponse methodResponse,
									Document query, Document data, String errorCaptcha) throws SerenaException {
		// get fail template
		DefaultTemplate template = getProcessorStrategy().createFailTemplate(request, 
																				methodResponse, query, data);
		
		// Fix sui conditions, i figli di ogni condition vengono spostati nel suo padre 
		List<Element> conditions = (List) data.selectNodes("//condition");
		for(Element el: conditions){
			Element parent = el.getParent();
			Vector<Element> children = new Vector<Element>();
			for( Element child : el.elements() )
				children.add(child);
			for( Element child : children){
				el.remove(child);
				parent.add(child);
				
			}
		}
		
		
		// preparing data and reloading page
		if(template != null) {
			try {
				return composeReply(request, data, template, errorCaptcha);
			} catch (PageComposerException e) {
				throw new SerenaException("[FormMethod] Problema nel ricaricamento della form");
			} catch (ComponentCreatorException e) {
				throw new SerenaException("[FormMethod] Problema nel ricaricamento della form");
			}
		} else throw new SerenaException("[FormMethod] Problema nel ricaricamento della form");
	}
	
	
	
	/**
	 *  
	 */
	protected String composeReply(HttpServletRequest request, MethodResponse methodResponse,
			Document query, Document data) throws SerenaException {
		
		// create success template
		DefaultTemplate template = getProcessorStrategy().createSuccessTemplate(request, methodResponse, query, data);

		// preparing data for presentation and reloading page
		return composeReply(request, data, template, "");
	}
	

	/**
	 * Might be used by the children for composing the new page.
	 * 
	 * @param request
	 * @param data
	 * @param tpl Template to be used
	 * @param errorCaptcha captcha error message
	 * @return The new page.
	 * @throws SerenaException
	 */
	public String composeReply(HttpServletRequest request, 
								Document data, DefaultTemplate tpl, String errorCaptcha) 
													throws SerenaException {
		String ret = "";
		
		// get the right component and page composers 
		getProcessorStrategy().setCurrentTemplate(request, tpl);
		ActiveTemplate at = new ActiveTemplate(tpl);
		
		// fill captcha
		at.replaceTag("ERROR_CAPTCHA", errorCaptcha);
		if(SerenaCaptcha.isCaptchaEnabled(request)){
			at.replaceTag(CAPTCHA_MARKER, TextSerenaCaptcha.getInstance().
					getHtml(request.getSession().getId(), errorCaptcha));
		}
		else{
			// delete captcha marker if captcha is disabled
			at.replaceTag(CAPTCHA_MARKER, "");
		}
		at.publish();
		
		// get the component creator
		ComponentCreator cCreator = getProcessorStrategy().createComponentCreator(request);
		
		// publishing page
		PageComposer pageComposer = new PageComposer(cCreator);
		ret = pageComposer.applyTemplate(at, ApplicationLibrary.
				prepareDataForPresentation(data), request);
		
		// adding token to the first form by changing its uri
		// TODO: si dovrebbe fare un parsing del documento html !!! sarebbe piu' elegnate !!!
		if(getProcessorStrategy().useToken()){
			int beginFormIndex = ret.indexOf("<form");
			if(beginFormIndex > 0){
				int beginActionIndex = ret.indexOf(ACTION_PREFIX, beginFormIndex);
				if(beginActionIndex > 0){
					int endActionIndex = ret.indexOf("\"", beginActionIndex + ACTION_PREFIX.length());
					String action = ret.substring(beginActionIndex + ACTION_PREFIX.length(), endActionIndex);
					String newAction = SingleUseTokenService.addTokenToQueryString(request.getSession(), action);
					ret = ret.replace(ACTION_PREFIX + action, ACTION_PREFIX + newAction);
				}
			}
		}
		
				
		return ret;
	}


	private FormProcessorStrategy getProcessorStrategy() {
		return processorStrategy;
	}


	private void setProcessorStrategy(FormProcessorStrategy processorStrategy) {
		this.processorStrategy = processorStrategy;
	}
}
