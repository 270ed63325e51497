/*
 * Drives registration, activation, password recovery and change, and the contact form over HTTP,
 * with a local GreenMail SMTP server catching outgoing mail. The class setup starts the mail
 * server on a free port, starts the web application, then points its MAIL_SMTP_PORT at that port.
 * Before each test a fresh cookie manager gives a new session and all mailboxes are emptied, so
 * message counts start from zero. Form helpers fetch a page, extract the tokenised action URL and
 * POST to it; mails are read back to follow activation links and recover passwords.
 */
package eu.lordedor.serena.application.modules.userRegistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Registrazione, attivazione, recupero e cambio password, form di contatto: via HTTP, con un server SMTP locale. */
public class UserRegistrationTest {

	/**
	 * Form field names are this prefix plus the attribute name; NEWOBJ marks fields of an object
	 * being created.
	 */
	private static final String CAMPO_UTENTE = "#ID__system_user#_#obj_NEWOBJ.";
	private static final String CAMPO_CONTATTO = "#ID_contatto#_#obj_NEWOBJ.";
	/**
	 * Shared by all tests; started once in the class setup and stopped once after the class.
	 */
	private static GreenMail posta;

	@BeforeClass
	public static void avvia() throws Exception {
		// Port 0 lets the server pick a free port, which is only known after start(), hence the
		// read on the last line of setup.
		posta = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		posta.start();
		WebApp.copiaAlbero();
		WebApp.avvia();
		// Setting this after the application starts points its mail sending at the local server
		// for the rest of the run.
		ApplicationConfiguration.GetInstance().setParametro("MAIL_SMTP_PORT", "" + posta.getSmtp().getPort());
	}

	@AfterClass
	public static void ferma() {
		posta.stop();
	}

	@Before
	public void nuovaSessione() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		// Emptying the mailboxes lets tests assert exact counts and read index 0 as their own
		// message.
		posta.purgeEmailFromAllMailboxes();
	}

	/** GET del form, POST dei campi all'azione del form (con il suo token). */
	private static String invia(String form, String... campi) throws Exception {
		return inviaDa(WebApp.get(form), campi);
	}

	/** POST dei campi all'azione del form della pagina (con il suo token). */
	private static String inviaDa(String pagina, String... campi) throws Exception {
		// The action attribute must contain token=, so this finds the tokenised form action rather
		// than any other form on the page.
		Matcher m = Pattern.compile("action=\"([^\"]*token=[^\"]*)\"").matcher(pagina);
		assertTrue(m.find());
		// The action comes from HTML, so &amp; is turned back into & before it is used as a URL.
		return WebApp.post(m.group(1).replace("&amp;", "&"), campi);
	}

	private static String registra(String nome, String pass, String conferma) throws Exception {
		return invia("/Index?q=userRegistration/register", CAMPO_UTENTE + "user_user_id", nome, CAMPO_UTENTE + "user_name", "Nuovo utente",
				CAMPO_UTENTE + "user_email", nome + "@example.com", CAMPO_UTENTE + "user_password", pass, CAMPO_UTENTE + "user_confirm_password", conferma,
				CAMPO_UTENTE + "user_sercret_pharse", "Colore preferito?", CAMPO_UTENTE + "user_secret_answer", "verde");
	}

	private static String ultimaMail() throws Exception {
		// With no received mail the index mail.length - 1 is -1 and the array access throws.
		MimeMessage[] mail = posta.getReceivedMessages();
		return mail[mail.length - 1].getSubject() + "\n" + mail[mail.length - 1].getContent();
	}

	private static int accedi(String nome, String pass) throws Exception {
		// Each login starts a new session; the GET before the POST opens it before the credentials
		// are sent.
		CookieHandler.setDefault(new CookieManager());
		WebApp.get("/Index");
		WebApp.post("/Index", "q", "login/login", "user", nome, "pass", pass);
		// In these tests 301 means the login redirected after success, while a refused login
		// returns 200.
		return WebApp.status;
	}

	/** Utente registrato e attivato (collegato nella sessione corrente). */
	private static String nuovoUtente() throws Exception {
		// User names must be unique and users persist between tests, so the nanoTime suffix keeps
		// each run's name new.
		String nome = "u" + System.nanoTime();
		registra(nome, "pw1", "pw1");
		String mail = ultimaMail();
		// The activation link runs from its path to the end of the mail body; following it
		// activates the user and logs them in this session.
		WebApp.get(mail.substring(mail.indexOf("/Index?q=userRegistration/activate/")).trim());
		return nome;
	}

	@Test
	public void registrazioneEAttivazione() throws Exception {
		String nome = "u" + System.nanoTime();
		assertTrue(registra(nome, "pw1", "pw1").contains("Registrazione avvenuta"));
		String mail = ultimaMail();
		assertTrue(mail.startsWith("Conferma di registrazione al sito Serena"));
		assertTrue(mail.contains("Il nome utente scelto \u00e8 " + nome));
		// Index 0 is this registration's mail because the mailboxes were emptied before the test.
		assertEquals(nome + "@example.com", posta.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// non ancora attivo: l'accesso porta al cambio password
		assertEquals(301, accedi(nome, "pw1"));
		// An account not yet activated is redirected to the password-change form instead of the
		// home page.
		assertEquals("?q=userRegistration/changePassword/FORM=_system_user", WebApp.location);
		// A new session before the activation link shows that activation itself logs the user in.
		CookieHandler.setDefault(new CookieManager());
		String link = mail.substring(mail.indexOf("/Index?q=userRegistration/activate/ID=")).trim();
		String pagina = WebApp.get(link);
		assertTrue(pagina.contains("Utente attivato"));
		assertTrue(pagina.contains("Utente collegato: " + nome));
		// Following the same link a second time is refused, so an activation link works once.
		assertTrue(WebApp.get(link).contains("Attivazione non riuscita"));
		assertEquals(301, accedi(nome, "pw1"));
		assertEquals("/Index?me=standard&fme=1", WebApp.location);
	}

	@Test
	public void registrazioneConErroriRimostraIlForm() throws Exception {
		// Empty user id and mismatched passwords trigger both the required-field and the error
		// markers.
		String pagina = registra("", "pw1", "pw2");
		assertTrue(pagina.contains("campo obbligatorio"));
		assertTrue(pagina.contains("errore!"));
		assertTrue(pagina.contains("name=\"" + CAMPO_UTENTE + "user_user_id\""));
		// No mail is sent while the form has errors.
		assertEquals(0, posta.getReceivedMessages().length);
	}

	/** Nome del campo della risposta segreta nella pagina della domanda (step2). */
	private static String risposta(String pagina) {
		// Only the suffix of the field name is fixed, so the full name is read from the page
		// before answering.
		Matcher m = Pattern.compile("name=\"([^\"]*\\.condition\\.user_secret_answer)\"").matcher(pagina);
		assertTrue(m.find());
		return m.group(1);
	}

	// nome utente ed email, poi la domanda segreta (step2); la nuova password solo con la risposta giusta
	@Test
	public void recuperoPassword() throws Exception {
		String nome = nuovoUtente();
		// Removes the activation mail so the count below reflects only recovery mails.
		posta.purgeEmailFromAllMailboxes();
		// A fresh session ensures recovery runs as an anonymous visitor, not as the just-activated
		// user.
		CookieHandler.setDefault(new CookieManager());
		String campo = "#ID__system_user#_#obj_.condition.";
		String domanda = invia("/Index?q=userRegistration/recover/FORM=recupero", campo + "user_user_id", nome, campo + "user_email", nome + "@example.com");
		assertTrue(domanda.contains("Domanda segreta: Colore preferito?"));
		domanda = inviaDa(domanda, risposta(domanda), "");
		assertTrue(domanda.contains("campo obbligatorio"));
		// A wrong answer sends no mail and does not advance the flow, so step one is restarted
		// below.
		inviaDa(domanda, risposta(domanda), "rosso");
		assertEquals(0, posta.getReceivedMessages().length);
		domanda = invia("/Index?q=userRegistration/recover/FORM=recupero", campo + "user_user_id", nome, campo + "user_email", nome + "@example.com");
		assertTrue(inviaDa(domanda, risposta(domanda), "verde").contains("la nuova password"));
		String mail = ultimaMail();
		assertTrue(mail.startsWith("Recupero password per il sito Serena"));
		// The 12 characters skipped are exactly "password e' ", leaving the generated password
		// that ends the mail.
		String nuova = mail.substring(mail.indexOf("password e' ") + 12).trim();
		assertEquals(7, nuova.length());
		assertEquals(301, accedi(nome, nuova));
		// campi vuoti: nessun utente toccato
		String pagina = invia("/Index?q=userRegistration/recover/FORM=recupero", campo + "user_user_id", "", campo + "user_email", "");
		assertTrue(pagina.contains("campo obbligatorio"));
		assertFalse(pagina.contains("Parametro STEP non valido"));
		// The rejected empty request sent nothing, so the single message is still the earlier
		// recovery mail.
		assertEquals(1, posta.getReceivedMessages().length);
	}

	@Test
	public void cambioPassword() throws Exception {
		String nome = nuovoUtente();
		String form = "/Index?q=userRegistration/changePassword/FORM=_system_user";
		assertTrue(invia(form, CAMPO_UTENTE + "user_old_password", "sbagliata", CAMPO_UTENTE + "user_new_password", "pw2", CAMPO_UTENTE + "user_confirm_password", "pw2")
				.contains("errore!"));
		// A new password equal to the old one is refused even when the old password is correct.
		assertTrue(invia(form, CAMPO_UTENTE + "user_old_password", "pw1", CAMPO_UTENTE + "user_new_password", "pw1", CAMPO_UTENTE + "user_confirm_password", "pw1")
				.contains("errore!"));
		assertTrue(invia(form, CAMPO_UTENTE + "user_old_password", "pw1", CAMPO_UTENTE + "user_new_password", "pw2", CAMPO_UTENTE + "user_confirm_password", "pw2")
				.contains("Password cambiata"));
		// After the change the old password yields 200 (refused) and the new one 301 (accepted).
		assertEquals(200, accedi(nome, "pw1"));
		assertEquals(301, accedi(nome, "pw2"));
	}

	// il secondo cambio nella stessa sessione accetta la password data dal primo
	@Test
	public void cambioPasswordDueVolte() throws Exception {
		String nome = nuovoUtente();
		String form = "/Index?q=userRegistration/changePassword/FORM=_system_user";
		assertTrue(invia(form, CAMPO_UTENTE + "user_old_password", "pw1", CAMPO_UTENTE + "user_new_password", "pw2", CAMPO_UTENTE + "user_confirm_password", "pw2")
				.contains("Password cambiata"));
		// The second change must accept pw2, so the new password is checked in this same session
		// right after the first change.
		assertTrue(invia(form, CAMPO_UTENTE + "user_old_password", "pw2", CAMPO_UTENTE + "user_new_password", "pw3", CAMPO_UTENTE + "user_confirm_password", "pw3")
				.contains("Password cambiata"));
		assertEquals(301, accedi(nome, "pw3"));
	}

	@Test
	public void cambioPasswordSenzaAccesso() throws Exception {
		// The @Before session is fresh and not logged in, so the change is refused before any
		// field is checked.
		assertTrue(invia("/Index?q=userRegistration/changePassword/FORM=_system_user", CAMPO_UTENTE + "user_old_password", "a", CAMPO_UTENTE + "user_new_password", "b",
				CAMPO_UTENTE + "user_confirm_password", "b").contains("Devi loggarti prima"));
	}

	@Test
	public void formDiContatto() throws Exception {
		assertTrue(invia("/Index?q=object/contact/FORM=contatto", CAMPO_CONTATTO + "name_contact", "Mario", CAMPO_CONTATTO + "email_contact", "mario@example.com",
				CAMPO_CONTATTO + "subject_contact", "Ciao", CAMPO_CONTATTO + "body_contact", "Testo").contains("Messaggio inviato"));
		MimeMessage mail = posta.getReceivedMessages()[0];
		// The subject gets a "[Serena] " prefix, and the sender is built from the form's name and
		// email.
		assertEquals("[Serena] Ciao", mail.getSubject());
		assertEquals("Mario <mario@example.com>", mail.getFrom()[0].toString());
		assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
		assertEquals("Testo", ((String) mail.getContent()).trim());
		assertTrue(invia("/Index?q=object/contact/FORM=contatto", CAMPO_CONTATTO + "name_contact", "Mario", CAMPO_CONTATTO + "email_contact", "mario@example.com",
				CAMPO_CONTATTO + "subject_contact", "", CAMPO_CONTATTO + "body_contact", "Testo").contains("campo obbligatorio"));
		// The submission with an empty subject sent nothing, so the count stays at one.
		assertEquals(1, posta.getReceivedMessages().length);
	}

	@Test
	public void captchaSeLaConfigurazioneLoChiede() throws Exception {
		// Restored in finally because the configuration is shared by every later test.
		ApplicationConfiguration.GetInstance().setParametro("USE_CAPTCHA", "2");
		try {
			String pagina = invia("/Index?q=object/contact/FORM=contatto", CAMPO_CONTATTO + "name_contact", "Mario", CAMPO_CONTATTO + "email_contact", "mario@example.com",
					CAMPO_CONTATTO + "subject_contact", "Ciao", CAMPO_CONTATTO + "body_contact", "Testo", "ahctpac", "risposta sbagliata");
			assertTrue(pagina.contains("Il captcha di controllo non e' valida"));
			// The contact form is shown again with the captcha field after a wrong answer.
			assertTrue(pagina.contains("name=\"ahctpac\""));
			assertEquals(0, posta.getReceivedMessages().length);
		} finally {
			ApplicationConfiguration.GetInstance().setParametro("USE_CAPTCHA", "0");
		}
	}

	// nome utente gia' preso (indice unico su user_user_id): nessun secondo utente, nessuna mail
	@Test
	public void registrazioneConNomeGiaPreso() throws Exception {
		String nome = "u" + System.nanoTime();
		registra(nome, "pw1", "pw1");
		// The second attempt runs in a new session, separate from the first registration.
		CookieHandler.setDefault(new CookieManager());
		assertTrue(registra(nome, "pw2", "pw2").contains("Esiste gia&#39; un utente con questo nome"));
		// Only the first registration's mail exists; the duplicate neither created a user nor sent
		// mail.
		assertEquals(1, posta.getReceivedMessages().length);
	}
}
