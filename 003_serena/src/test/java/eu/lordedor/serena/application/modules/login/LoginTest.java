/*
 * Checks the login box over HTTP on the shared embedded Tomcat, which runs once on a copy of the
 * data tree. Before each test a new CookieManager drops the session and the default Authenticator
 * is cleared, so the container-login test cannot pass its credentials to later tests. accedi opens
 * a session with a GET and then posts the login form for the admin user with the given password.
 */
package eu.lordedor.serena.application.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Accesso e uscita dal box di login, anche con l'utente autenticato da Tomcat su /Protetto. */
public class LoginTest {

	@BeforeClass
	public static void avvia() throws Exception {
		WebApp.copiaAlbero();
		WebApp.avvia();
	}

	@Before
	public void nuovaSessione() {
		CookieHandler.setDefault(new CookieManager());
		// HttpURLConnection asks the default Authenticator when it gets a 401, so an Authenticator
		// left in place would log later requests in on its own.
		Authenticator.setDefault(null);
	}

	private static String accedi(String pass) throws Exception {
		// The GET first obtains the session cookie, so the POST is handled within that session.
		WebApp.get("/Index");
		return WebApp.post("/Index", "q", "login/login", "user", "admin", "pass", pass);
	}

	@Test
	public void boxNonCollegatoRipeteLaChiamata() throws Exception {
		String pagina = WebApp.get("/Index?q=userRegistration/register");
		assertTrue(pagina.contains("<input type=\"hidden\" name=\"q\" value=\"userRegistration/register\" />"));
		assertFalse(pagina.contains("login/logout"));
	}

	@Test
	public void passwordErrataEGiusta() throws Exception {
		assertTrue(accedi("sbagliata").contains("Utente o password errati"));
		accedi("admin");
		// A successful login answers 301 to the standard environment with fme=1, and the page it
		// points to shows the logged user and a logout action.
		assertEquals(301, WebApp.status);
		assertEquals("/Index?me=standard&fme=1", WebApp.location);
		String pagina = WebApp.get(WebApp.location);
		assertTrue(pagina.contains("Utente collegato: admin"));
		assertTrue(pagina.contains("login/logout"));
	}

	// chi e' gia' collegato e sbaglia la password vede l'errore
	@Test
	public void passwordErrataDaCollegato() throws Exception {
		accedi("admin");
		assertTrue(WebApp.post("/Index", "q", "login/login", "user", "admin", "pass", "sbagliata").contains("Utente o password errati"));
	}

	@Test
	public void uscita() throws Exception {
		accedi("admin");
		WebApp.post("/Index", "q", "login/logout");
		assertEquals(301, WebApp.status);
		assertEquals("/Index", WebApp.location);
		assertTrue(WebApp.get("/Index").contains("value=\"login/login\""));
	}

	// accesso dal contenitore
	@Test
	public void utenteAutenticatoDaTomcat() throws Exception {
		// Without credentials the container answers 401 for /Protetto, through the MemoryRealm
		// that WebApp set on the context.
		WebApp.get("/Protetto");
		assertEquals(401, WebApp.status);
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				// The container user name is not the application user shown after login: the page
				// then reports admin.
				return new PasswordAuthentication("admin-0001", "admin".toCharArray());
			}
		});
		WebApp.get("/Protetto");
		assertEquals(301, WebApp.status);
		// The redirect keeps the /Protetto path.
		assertEquals("/Protetto?me=standard&fme=1", WebApp.location);
		assertTrue(WebApp.get(WebApp.location).contains("Utente collegato: admin"));
		// la sessione resta collegata anche fuori dal percorso protetto
		assertTrue(WebApp.get("/Index").contains("login/logout"));
	}

	@Test
	public void accessoSenzaPasswordMostraLErrore() throws Exception {
		WebApp.get("/Index");
		// The pass field is left out entirely rather than sent empty.
		String pagina = WebApp.post("/Index", "q", "login/login", "user", "admin");
		assertTrue(pagina.contains("Login: non ci sono parametri"));
	}
}
