package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Invio delle mail di sistema via SMTP (MAIL_SMTP_HOST, MAIL_SMTP_PORT di config_application).
 */
public class MailHandler {

	/**
	 * Destinatari delle mail di contatto: MAIL_CONTACT_ADDRESSES (separati da virgola),
	 * altrimenti MAIL_SYSTEM_ADDRESS.
	 */
	public String[] retrieveRecipientArray() throws SerenaException {
		ApplicationConfiguration conf = ApplicationConfiguration.GetInstance();
		String recipients = conf.getParametro("MAIL_CONTACT_ADDRESSES", null);
		if (recipients == null || recipients.trim().length() == 0) {
			recipients = conf.getParametro("MAIL_SYSTEM_ADDRESS");
		}
		return recipients.trim().split("\\s*,\\s*");
	}

	/**
	 * Il mittente puo' essere "Nome <indirizzo>"; cc e bcc possono essere null.
	 * @return false se la mail non e' stata inviata
	 */
	public boolean send(String from, String[] to, String[] cc, String[] bcc, String subject, String body) {
		try {
			ApplicationConfiguration conf = ApplicationConfiguration.GetInstance();
			Properties props = new Properties();
			props.put("mail.smtp.host", conf.getParametro("MAIL_SMTP_HOST", "localhost"));
			props.put("mail.smtp.port", conf.getParametro("MAIL_SMTP_PORT", "25"));

			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			addRecipients(message, Message.RecipientType.TO, to);
			addRecipients(message, Message.RecipientType.CC, cc);
			addRecipients(message, Message.RecipientType.BCC, bcc);
			message.setSubject(subject, ConstantsBaseLibrary.ENCODING);
			message.setText(body, ConstantsBaseLibrary.ENCODING);
			message.setSentDate(new Date());
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			LogService.getInstance().error("[MAIL HANDLER] Problemi durante l'invio della mail", e);
			return false;
		}
	}

	/**
	 * Aggiunge i destinatari del tipo dato; null non aggiunge nessuno.
	 */
	private void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses) throws MessagingException {
		if (addresses != null) {
			for (String address : addresses) {
				message.addRecipient(type, new InternetAddress(address));
			}
		}
	}
}
