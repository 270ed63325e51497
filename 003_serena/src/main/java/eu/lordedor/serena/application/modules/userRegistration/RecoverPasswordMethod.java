/*
 * Two-step password recovery chosen by the FORM parameter, after FormValidator.checkForm. On
 * "step2", the submitted lookup is run with user_sercret_pharse and ID requested, and an empty
 * user_secret_answer is appended to the user found. On "finish", the user with its email is
 * fetched, a seven-character password is generated and saved, and it is mailed to that address.
 * Any other step adds an invalid-parameter error unless errors already exist. createQuery makes
 * the form a get, and doMethod resets the module's current call after each request.
 */
package eu.lordedor.serena.application.modules.userRegistration;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.FormMethod;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.application.index.util.FormValidator;
import eu.lordedor.serena.application.index.util.MailHandler;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.tools.MD5Generator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class RecoverPasswordMethod extends FormMethod {
	private static final long serialVersionUID = 6933809515681029847L;
	private static final String METHOD_NAME = "recover";
	private static final String SUBJECT_FOR_RECOVER = "Recupero password per il sito @TITLE@";
	private static final String BODY_FOR_RECOVER = "La tua nuova password e' @PWD@";
	
	private DataManagerHome persistence = Index.getPersistence().getRealPersistence();
	MailHandler mailHandler = new MailHandler();
	
	/**
	 * @param parentModule il modulo padre di questo metodo
	 * @param defaultParameters i parametri di default del modulo
	 */
	public RecoverPasswordMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}
	
	@Override
	public Document processForm(HttpServletRequest request, Document xmlRequest, MethodResponse methodResponse) throws SerenaException {
		// When no step runs, the form itself is returned.
		Document ret = xmlRequest;
		// The default "" sends a missing FORM to the invalid-step branch.
		String step = getMethodParameter(request, "FORM", "");
		// Controllo i vincoli sull'elemento form
		FormValidator.checkForm(methodResponse, xmlRequest);
		// Se non ho errori in precedenza
		if (step.equals("step2") && !methodResponse.hasErrors()) {
			// In questo caso recupero il secret pharse per un diverso utente
			Element user = XSerenaLibrary.selectFirstDataClass(xmlRequest);
			// Empty elements on the first data class add these fields to the get's result; the
			// name is used as it stands.
			user.addElement("user_sercret_pharse");
			user.addElement("ID");
			ret = persistence.get(xmlRequest);
			Element userResponse = XSerenaLibrary.selectFirstDataClass(ret);
			// The selected user is null when the lookup finds no one, and then the bare result is
			// returned.
			if (userResponse!=null) {
				userResponse.addElement("user_secret_answer");
			}
		} else if (step.equals("finish") && !methodResponse.hasErrors()) {
			// In questo caso, se l'utente viene trovato, cambio la password e 
			// invio un'email per il recupero
			Element user = XSerenaLibrary.selectFirstDataClass(xmlRequest);
			// This element is only a request for the field; it is replaced below by the one
			// returned.
			Element email = user.addElement("user_email");
			user.addElement("ID");
			ret = persistence.get(xmlRequest);
			Element userResponse = XSerenaLibrary.selectFirstDataClass(ret);
			if (userResponse!=null) {
				String id = userResponse.elementText("ID");
				email = userResponse.element("user_email");
				// The new password is the first 7 characters of a generated unique id.
				String newPwd = MD5Generator.generateUniqueId().substring(0,7);
				Document set = XSerenaLibrary.createUpdateQuery(request.getSession().getId(), "_system_user", id);
				Element userSet = XSerenaLibrary.selectFirstDataClass(set);
				Element password = userSet.addElement("user_password");
				password.setText(newPwd);
				//salvo nel db
				persistence.set(set);
				// Invio l'email
				String from = ApplicationConfiguration.GetInstance().getParametro("MAIL_SYSTEM_ADDRESS");
				String[] to = {email.getText()};
				String title = ApplicationConfiguration.GetInstance().getParametro("PORTAL_TITLE");
				String subject = SUBJECT_FOR_RECOVER.replace("@TITLE@", title);
				String body = BODY_FOR_RECOVER.replace("@PWD@", newPwd);
				mailHandler.send(from, to, null, null, subject, body);
				// The update query, not the lookup result, is returned to the page.
				ret = set;
			}
		} else if (!methodResponse.hasErrors()) {
			// This is skipped when checkForm already recorded errors, so those errors are reported
			// alone.
			methodResponse.addError("invalid_param_in_query_string", 0, "Recupero password: Parametro STEP non valido");
		}
		return ret;
	}
	
	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String ret = super.doMethod(request, response);
		// Riporto lo stato del modulo a default
		this.getParentModule().setCurrentCall(this.getParentModule().getDefaultCall());
		return ret;
	}
	@Override
	public Document createQuery(FormParamsParser paramParser, Map<String, String[]> params, String sessionId) throws FormParamsParser.WrongParamsException{
		// The form parameters build a get query, which the steps above run with persistence.get.
		return paramParser.createGetQuery(params);
	}
}
