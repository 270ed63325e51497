/*
 * Extends the password check with a reminder: each run first mails active users whose password is
 * older than DAYS_BEFORE_NOTIFY days, then suspends those older than DAYS_BEFORE_SUSPEND through
 * the inherited suspend_users.
 */
package eu.lordedor.serena.application.core.tasks;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ErrorHandler;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

public class PasswordControllerAndReminder extends PasswordController 
implements Runnable {


	/**
	 * Users are warned 90 - 83 = 7 days before suspension, and this difference is sent in the mail
	 * body.
	 */
	protected static final int DAYS_BEFORE_NOTIFY = 83;
	
	@Override
	public void run() {
	
		try 
		{

			// 1. seleziono le password in scadenza e avviso gli utenti
			Document notify_users = persistence.get(selectUserQuery(DAYS_BEFORE_NOTIFY));
			// The 83-day query also matches passwords older than 90 days, so those users get a
			// reminder in the same run just before they are suspended.
			notify_users( notify_users);
			
			
			// 2. seleziono le password che verranno sospese
			Document not_valid_users = persistence.get(selectUserQuery(DAYS_BEFORE_SUSPEND));
			
			// 3. segno gli utenti come Inattivi
			suspend_users( not_valid_users);
		} catch (SerenaException e) {
			e.printStackTrace();
		}
		
	}
	

	protected void notify_users(Document notify_users)
	{
		for ( Element user : (List<Element>)
				(List) notify_users.selectNodes("/serena/service/_system_user") 
		) {
			Element email = user.element("user_email");
			Element id = user.element("ID");
			Vector<String> params = new Vector<String>();
			params.add(site);
			String sender = null;
			try {
				sender = ApplicationConfiguration.GetInstance().getParametro(
						"MAIL_SYSTEM_ADDRESS"
				);
			} 
			catch (SerenaException e) {
				e.printStackTrace();
				LogService.getInstance().error(
						"PasswordController] cannot send memo mail as no system address has been specified in config_application");
			}
			
			// Users are skipped without mail when no sender is configured or their address is
			// empty or lacks an @.
			if (sender ==  null 
				|| 	email == null
				|| 	email.getText().isEmpty()
				||  !email.getText().contains("@")						
			)
			{
				continue;
			}
			
			String to[] = { email.getText() + "" };
			Element msg_obj = ErrorHandler.createErrorElement(
					"expiring_password_email_obj",1,"Password in scadenza",
					language, 1, params);
			String oggetto = ErrorHandler.getErrorMessage(msg_obj);
			// The subject is created while params holds only the site name; the body also gets the
			// user ID and the day count.
			params.add(id.getText());
			params.add((new Integer( DAYS_BEFORE_SUSPEND - DAYS_BEFORE_NOTIFY)).toString() );
			
			Element msg_body = ErrorHandler.createErrorElement(
					"expiring_password_email_body",1,"La password per il sito e' in scadenza",
					language, 1, params);
			String body = ErrorHandler.getErrorMessage(msg_body);
			

			
			mailer.send(
					sender, to, null, null, 
					oggetto, 
					body
				);
		}
	}
	
	
	
	
}
