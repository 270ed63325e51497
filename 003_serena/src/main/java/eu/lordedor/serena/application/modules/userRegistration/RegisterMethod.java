package eu.lordedor.serena.application.modules.userRegistration;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.FormMethod;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.ErrorHandler;
import eu.lordedor.serena.application.index.util.FormValidator;
import eu.lordedor.serena.application.index.util.MailHandler;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.ObjectAlreadyExistsException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;
import eu.lordedor.serena.tools.MD5Generator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public class RegisterMethod extends FormMethod {

	private static final long serialVersionUID = 8712884839747314634L;
	/** Nome del metodo */
	private static final String METHOD_NAME = "register";
	/** ID del gruppo utente; impostato a default a 3 */
	public static final String AUTOREGISTRATION_DEFAULT_GROUP = "3";
	private static final String XPATH_USER_EMAIL = "//user_email";
	private static final String DEFAULT_BODY_FOR_REGISTRATION = "Grazie per esserti registrato\nPer completare la registrazione vai alla seguente pagina: \n@LINK@";
	private static final String SUBJECT_FOR_REGISTRATION = "Conferma di registrazione al sito @TITLE@";
	private static final String REMINDER = "Il nome utente scelto è @USER_ID@ e la password è @USER_PASSWORD@";
	MailHandler mailHandler = new MailHandler();

	
	
	/**
	 * Costruttore
	 * @param parentModule il modulo padre di questo metodo
	 * @param defaultParameters i parametri di default del modulo
	 */
	public RegisterMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	/**
	 * Processamento del form di registrazione
	 * @param request la richiesta http
	 * @param xmlRequest la query generata dal form
	 * @param methodResponse la risposta del metodo, a cui vengono aggiunti gli errori
	 * @return la query ricevuta
	 */
	@Override
	public Document processForm(HttpServletRequest request, Document xmlRequest, MethodResponse methodResponse) throws SerenaException {
		// Genero l'id da accodare
		String uniqueId = MD5Generator.generateUniqueId();
		
		// Parametri aggiuntivi con il default
		Element user = XSerenaLibrary.selectFirstDataClass(xmlRequest);

		Element uniqueIdElement = user.addElement("user_uniqueId");
		uniqueIdElement.setText(uniqueId);
		// Creo il gruppo con id a default
		Element groups = user.addElement("user_groups");
		Element group = groups.addElement("_system_group");
		Element idGroup = group.addElement("ID");
		idGroup.setText(AUTOREGISTRATION_DEFAULT_GROUP);
		user.add(XmlLibrary.createCDataElement("user_password_modification_date", "NOW()"));
		user.add(XmlLibrary.createCDataElement("creation_date", "NOW()"));
		user.add(XmlLibrary.createCDataElement("creation_user", user.elementText("user_user_id")));
		XSerenaLibrary.setActivationFlag(xmlRequest, false);
		XSerenaLibrary.setDeletionFlag(xmlRequest, false);
		
		// Controllo le regole sull'elemento form
		FormValidator.checkForm(methodResponse, xmlRequest);
		
		// Elementi in particolare dell'utente
		Element newPass = (Element)xmlRequest.selectSingleNode("//user_password");
		Element confirmPass = (Element)xmlRequest.selectSingleNode("//user_confirm_password");
		if (!newPass.getText().equals(confirmPass.getText())){
			confirmPass.addAttribute("error", "password non corrispondente");
			methodResponse.addError("confirm_password_error", 0, "errore!");
		}
		
		
		
		String user_id = user.elementText("user_user_id");
		String user_password = user.elementText("user_password");
		
		// Update solo se non ci sono errori
		if (!methodResponse.hasErrors()) {
			// Salvo l'utente, tolgo i dati superflui e invio un'email di conferma registrazione
			try {
				confirmPass.getParent().remove(confirmPass);
				
				//table_create
				ApplicationLibrary.setNoAuthData(xmlRequest, request, false);
				
				//mail
				String from = ApplicationConfiguration.GetInstance().getParametro("MAIL_SYSTEM_ADDRESS");
				String[] to = {xmlRequest.selectSingleNode(XPATH_USER_EMAIL).getText()};
				String title = ApplicationConfiguration.GetInstance().getParametro("PORTAL_TITLE");
				
				String subject = SUBJECT_FOR_REGISTRATION.replace("@TITLE@", title); 

				String activationLink = this.getProtocolName(request) + "://" + request.getServerName();
				int port = request.getLocalPort();
				if (port!=80){
					activationLink += ":" + port;
				}
				// Se non ho il portale montato in root ho bisogno del context path
				activationLink += request.getContextPath() + "/Index";
				// Risolvo la query, utilizzando il parametro 'q'
				activationLink+="?q="+this.getParentModule().getName()+"/"+ActivationMethod.METHOD_NAME+"/ID="+uniqueId;
				String body = "";
				try {
					ActiveTemplate bodyTemplate = new ActiveTemplate(TemplateFactory.getTemplate(this.retrieveDefaultTemplateContext(),
							this.retrieveTemplateContext(), "mailbody", true));
					bodyTemplate.replaceTag("LINK", activationLink);
					bodyTemplate.replaceTag("TITLE", title);
					bodyTemplate.replaceTag("REMINDER", REMINDER.replace("@USER_ID@", user_id).replace("@USER_PASSWORD@", user_password));
					bodyTemplate.publish();
					body = bodyTemplate.getContenuto();
				} catch (TemplateException e) {
					body = DEFAULT_BODY_FOR_REGISTRATION.replace("@LINK@", activationLink);
				}
				mailHandler.send(from, to, null, null, subject, body);
			} catch (ObjectAlreadyExistsException e) {
				String errorMsg = "Esiste gia' un utente con questo nome";
				Element error = methodResponse.addError("existing_user", 0, errorMsg);
				user.element("user_user_id").addAttribute("error", ErrorHandler.getErrorMessage(error));
			}
		}
		return xmlRequest;
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	@Override
	protected String getClassName(HttpServletRequest request) {
		return "_system_user";
	}
	
}
