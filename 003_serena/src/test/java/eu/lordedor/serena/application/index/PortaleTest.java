/*
 * Boots the portal on a fresh copy of the tree and checks full pages from /Index, fragments from
 * /ModuleIndex, meta environment switching, error pages and blocked data paths. The get wrapper
 * stores the HTTP status of its call in the status field, and tests read that field right after
 * the request it belongs to. A new CookieManager before each test gives it a fresh session.
 */
package eu.lordedor.serena.application.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * La web app servita da Tomcat su una copia della cartella webapps, come la unisce WEB-INF/web.xml.
 */
public class PortaleTest {

	@BeforeClass
	public static void avvia() throws Exception {
		WebApp.copiaAlbero();
		WebApp.avvia();
	}

	@Before
	public void nuovaSessione() {
		CookieHandler.setDefault(new CookieManager());
	}

	private String get(String path) throws Exception {
		String ret = WebApp.get(path);
		// Copied at once, because the next WebApp call overwrites WebApp.status.
		status = WebApp.status;
		return ret;
	}

	private int status;

	@Test
	public void paginaDelPortaleConIModuli() throws Exception {
		String page = get("/Index");
		assertEquals(200, status);
		assertTrue(page.contains("metaambiente-standard"));
		assertTrue(page.contains("<title>Benvenuto | Serena</title>"));
		for (String modulo : new String[] { "benvenuto", "login", "piede" }) {
			assertTrue(modulo, page.contains("<!-- begin module:" + modulo + "-->"));
		}
		assertTrue(page.contains("name=\"q\" value=\"login/login\""));
		assertFalse(page.contains("@MOD_"));
		assertFalse(page.contains("errore"));
		// The server runs in this JVM, so the base URL recorded by the last request can be read
		// directly.
		assertEquals("/Index", ConstantsBaseLibrary.getBaseURL());
	}

	@Test
	public void cambioERicaricaDelMetaambiente() throws Exception {
		assertTrue(get("/Index").contains("metaambiente-standard"));
		String altro = get("/Index?me=alternativo");
		assertTrue(altro.contains("metaambiente-alternativo"));
		assertTrue(altro.contains("<h1>Portale alternativo</h1>"));
		assertFalse(altro.contains("module:login"));
		// il metaambiente resta in sessione; fme=1 lo ricrea con lo stesso nome
		assertTrue(get("/Index").contains("metaambiente-alternativo"));
		assertTrue(get("/Index?fme=1").contains("metaambiente-alternativo"));
		assertTrue(get("/Index?me=standard").contains("metaambiente-standard"));
	}

	@Test
	public void moduloDaModuleIndex() throws Exception {
		get("/Index");
		// The /Index call before it opens the session and its meta environment. The fragment comes
		// back bare, with no html page and no module markers.
		String frammento = get("/ModuleIndex?q=benvenuto/show");
		assertEquals(200, status);
		assertTrue(frammento.contains("<h1>Benvenuto</h1>"));
		assertFalse(frammento.contains("<html"));
		assertFalse(frammento.contains("module:"));
	}

	@Test
	public void pingETimestamp() throws Exception {
		assertEquals("pong", get("/ModuleIndex?q=ping/x"));
		// The body is parsed in the Date.toString format with the US locale. The 60-second
		// tolerance covers the gap between the server's clock reading and this check.
		long ora = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
				.parse(get("/ModuleIndex?q=timestamp/x")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - ora) < 60000);
	}

	@Test
	public void metaambienteSconosciutoDaLaPaginaDiErrore() throws Exception {
		// An unknown meta environment still returns 200, with an error page that hides the
		// exception.
		String page = get("/Index?me=nessuno");
		assertEquals(200, status);
		assertTrue(page.contains("Si &egrave; verificato un errore"));
		assertTrue(page.contains("metambiente nessuno"));
		assertFalse(page.contains("Exception"));
	}

	@Test
	public void moduloSconosciutoInModuleIndexDaCorpoVuoto() throws Exception {
		get("/Index");
		// An unknown module in ModuleIndex gives an empty body with status 200, not an error.
		assertEquals("", get("/ModuleIndex?q=nessuno/show"));
		assertEquals(200, status);
	}

	@Test
	public void metodoSconosciutoMostraLErroreNelModulo() throws Exception {
		String page = get("/Index?q=login/nessuno");
		// The error appears inside the login module, and the other modules on the page still
		// render.
		assertTrue(page.contains("<!-- begin module:login-->\n<div class=\"module_error\">"));
		assertTrue(page.contains("<th>Errore</th><td>Il metodo richiesto non esiste"));
		assertTrue(page.contains("<!-- begin module:benvenuto-->"));
	}

	@Test
	public void alberoDatiNonServito() throws Exception {
		get("/app/conf/system/config_persistence.xml");
		// Files of the data tree under app must be refused with 403.
		assertEquals(403, status);
	}
}
