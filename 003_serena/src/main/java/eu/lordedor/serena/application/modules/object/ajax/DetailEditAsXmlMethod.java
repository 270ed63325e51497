/*
 * Handles an AJAX save of a detail-edit form and answers with an XML message instead of a page.
 * After setting the content type and current class it checks the captcha (when enabled) and then a
 * single-use token, and only when both pass runs processRequest from the parent DetailEditMethod.
 * ConstantsXSerena.getXserenaRequestResult reads the persistence result: on 1 the reply is an
 * "info" message with the saved id and a detail-edit link. Any other result, failed check or
 * caught exception gives an "error" message.
 */
package eu.lordedor.serena.application.modules.object.ajax;

import eu.lordedor.serena.application.captcha.SerenaCaptcha;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.modules.object.DetailEditMethod;
import eu.lordedor.serena.application.modules.object.EditLibrary;
import eu.lordedor.serena.application.tokens.FailedTokenChekException;
import eu.lordedor.serena.application.tokens.SingleUseTokenService;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XMessage;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.ObjectAlreadyExistsException;
import eu.lordedor.serena.dataManager.ObjectIsInconsistantException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

public class DetailEditAsXmlMethod extends DetailEditMethod {
	
	private static final long serialVersionUID = 6943922615922763094L;
	
	/**
	 * Returned by getName, so it identifies this method's requests.
	 */
	private final static String METHOD_NAME = "detail_edit_xml";				
	
	/**
	 * Sent when the single-use token check fails or throws.
	 */
	private static final String TOKEN_ERROR_MESSAGE = "Non e' stato possibile portare a termine con successo la richiesta.\nLe possibili cause sono:\n\t- Il salvataggio e' stato ripetuto in seguito alla pressione del pulsante 'indietro' del browser\n\t- La sessione e' scaduta per inattivita': e' necessario rifare logon\nPurtroppo eventuali dati immessi potrebbero andare persi.\nSi consiglia di riprovare il salvataggio.";
	
	private static final String CAPTCHA_ERROR_MESSAGE = "Riconoscimento captcha fallito.Purtroppo eventuali dati immessi potrebbero andare persi.";

	public DetailEditAsXmlMethod(DefaultModule defaultModule,String[] defaultParameters) {
		
		super(defaultModule, defaultParameters);
	}
	
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		
		String result = "";
		XMessage msg = null;
		try
		{
			// Set before any check so that error replies are also sent as XML.
			setContentType("text/xml");	
			// Fills currentClass, which is read below when interpreting the result and building
			// the detail link.
			setUpCurrentClass(request);
			// checkCaptcha runs only when captcha is enabled for the request, thanks to the
			// short-circuit &&.
			if (SerenaCaptcha.isCaptchaEnabled(request) && !checkCaptcha(request))
			{
				msg = new XMessage ("error");
				msg.add("error",CAPTCHA_ERROR_MESSAGE);
			}
			else 
			{
				boolean validToken = false;
				try
				{
					validToken = SingleUseTokenService.checkToken(request);
				}
				catch(FailedTokenChekException e)
				{
					validToken = false;
				}
				if (validToken) 
				{
					Document persistenceResult = processRequest(request, retrieveRequestType(request));
					result = persistenceResult.asXML();
					// Filled by getXserenaRequestResult: index 1 is read as the saved object's id
					// on success, index 0 as the error text otherwise; both start empty.
					String[] messages = {"",""};
					int res = ConstantsXSerena.getXserenaRequestResult(persistenceResult, messages,currentClass);	
					// Only result code 1 counts as success; every other code is reported as an
					// error.
					if (res == 1) 
					{
						msg = new XMessage ("info");
						msg.add("id", messages[1]);
						//Creo il riferimento per richiedere il dettaglio del record nel tab specifico
						String detailEditUrl =  EditLibrary.createDetaiEditlLink(request, getCurrentClass(), messages[1]);
						// Sostituisce le entita' &amp; con &
						detailEditUrl = detailEditUrl.replace("&amp;","&");
						msg.add("detailEditUrl", detailEditUrl );
					}
					else 
					{			
						msg= new XMessage ("error");
						msg.add("error", messages[0]);
						LogService.getInstance().error("[DetailEditAsXmls].doMethod "+messages[0] );
					}	
				}
				else 
				{
					msg= new XMessage ("error");		
					msg.add("error", TOKEN_ERROR_MESSAGE);
					LogService.getInstance().warn("[DetailEditAsXmls].doMethod "+TOKEN_ERROR_MESSAGE );
				}
			}
		}catch (PermissionException e) {
			msg= new XMessage ("error");
			msg.add("error", e.getMessage());
			LogService.getInstance().error("[DetailEditAsXmls].doMethod "+e.getMessage());	
		}
		catch(IndexQueryException e)
		{
			msg= new XMessage ("error");
			msg.add("error", e.getMessage());
			LogService.getInstance().error("[DetailEditAsXmls].doMethod "+e.getMessage());	
		}
		catch (ObjectAlreadyExistsException e) {
			msg= new XMessage ("error");
			String errorMessage = "Oggetto gia' presente nel sistema";
			msg.add("error", errorMessage);
			LogService.getInstance().error("Oggetto gia' presente nel sistema: "+e.getMessage());	
		}catch (ObjectIsInconsistantException e) {
			msg= new XMessage ("error");
			String errorMessage = "Alcuni campi obbligatori non sono  stati valorizzati";
			msg.add("error", errorMessage);
			LogService.getInstance().error("Alcuni campi obbligatori non sono  stati valorizzati: "+e.getMessage());	
		}
		catch(Exception e)
		{
			// Any other exception is reported with its own message text.
			msg= new XMessage ("error");
			msg.add("error", e.getMessage());
			LogService.getInstance().error("[DetailEditAsXmls].doMethod "+e.getMessage());	
		}
		// Each branch above assigns msg, so the XML built at 327 is replaced by the message.
		result = msg.asXML();
		return result;
	}

	protected String getName() {
		return METHOD_NAME;
	}

}
