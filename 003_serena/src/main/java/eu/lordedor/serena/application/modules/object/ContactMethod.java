/*
 * Handles a contact form without any permission checks. processForm validates the posted document
 * with FormValidator, which records errors in the MethodResponse. Only when no errors were
 * recorded does it send a mail built from the first data element's name, email, subject and body
 * fields to the recipients MailHandler is configured with. The request document is returned
 * unchanged either way.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.FormMethod;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.FormValidator;
import eu.lordedor.serena.application.index.util.MailHandler;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * nota bene: questo metodo non fa controlli di permessi.
 * 
 *
 */
public class ContactMethod extends FormMethod {

	private static final long serialVersionUID = -210030734737525600L;
	
	private final static String METHOD_NAME = "contact";
	
	/**
	 * Child element names read from the first data element of the posted document.
	 */
	private final static String SENDER_NAME_TAG="name_contact";
	private final static String SENDER_EMAIL_TAG="email_contact";
	private final static String SUBJECT_TAG="subject_contact";
	private final static String BODY_TAG="body_contact";


	public ContactMethod(ObjectModule parentModule, String[] defaultParameters) {
		super(parentModule,defaultParameters);
	
	}

	/*
	 * @see eu.lordedor.serena.application.core.modules.FormMethod#processForm(javax.servlet.http.HttpServletRequest, org.dom4j.Document, eu.lordedor.serena.application.core.modules.MethodResponse)
	 */
	@Override
	public Document processForm(HttpServletRequest request, Document xmlRequest, MethodResponse methodResponse)
			throws SerenaException {

		FormValidator.checkForm(methodResponse,xmlRequest);
		// Validation failures do not throw; they only skip the mail.
		if(!methodResponse.hasErrors()){
			sendMail(xmlRequest);
		}				

		return xmlRequest;
	}

	/**
	 * Invia la mail di contatto ai destinatari configurati
	 * @param xmlRequest
	 * @throws SerenaException
	 */
	private void sendMail(Document xmlRequest) throws SerenaException {		
		
		Element dataElement=XSerenaLibrary.selectFirstDataClass(xmlRequest);
		String senderName=dataElement.elementText(SENDER_NAME_TAG);
		String senderEmail=dataElement.elementText(SENDER_EMAIL_TAG);
		
		// With name A and email B the sender becomes "A <B>".
		String from=senderName+" <"+senderEmail+">";
		
		String subject=dataElement.elementText(SUBJECT_TAG);
		subject=createSubject(subject);
		String body=dataElement.elementText(BODY_TAG);
		
		MailHandler mailer=new MailHandler();
		String[] to =mailer.retrieveRecipientArray();

		// No CC or BCC recipients are passed.
		boolean isSendOk=mailer.send(from, to, null, null, subject, body);
		
		// A false result from MailHandler becomes a SerenaException.
		if(!isSendOk){
			throw new SerenaException("Problemi durante l'invio della mail");		
		}
	}
	
	/**
	 * If PORTAL_TITLE is "Portal" and the subject is "Hi", the result is "[Portal] Hi".
	 */
	private String createSubject(String dirtySubject){
		String ret=dirtySubject;
		try {
			String portalTitle=ApplicationConfiguration.GetInstance().getParametro("PORTAL_TITLE");
			ret="["+portalTitle+"] "+dirtySubject;
		} catch (Exception e) {
			LogService.getInstance().warn("[CONTACT METHOD] Impossibile leggere PORTAL_TITLE da config.application.xml: la mail verra' inviata senza specificazione sul sito di provenienza");
		}
		return ret;
	}


	@Override
	protected String getName() {
		return METHOD_NAME;
	}

}
