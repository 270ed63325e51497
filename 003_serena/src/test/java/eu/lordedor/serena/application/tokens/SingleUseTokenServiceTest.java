/*
 * Tests SingleUseTokenService with FakeServletSession sessions and requests faked by
 * AlberoDiProva.richiesta, which answers getParameter only for "token". A token added to a form
 * action is accepted once, and only in its own session. It is refused on reuse, in another session
 * or when missing. With USE_TOKEN set to 0, adding and checking become pass-throughs.
 */
package eu.lordedor.serena.application.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.lordedor.serena.application.AlberoDiProva;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.common.FakeServletSession;
import eu.lordedor.serena.common.SerenaConfiguration;

import java.io.File;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class SingleUseTokenServiceTest {

	static {
		// Set in the static initializer, before any test method runs, to the absolute path of the
		// app folder under serena.webapp (webapps by default).
		SerenaConfiguration.ServerDirectory = new File(System.getProperty("serena.webapp", "webapps"), "app").getAbsolutePath();
	}

	/**
	 * Passes only when checkToken throws FailedTokenChekException; a normal return reaches fail
	 * with the token in the message.
	 */
	private static void rifiutato(HttpSession s, String token) {
		try {
			SingleUseTokenService.checkToken(AlberoDiProva.richiesta(s, "token", token));
			fail("token " + token + " accettato");
		} catch (FailedTokenChekException e) {
		}
	}

	// il token aggiunto all'azione della form vale una volta sola e solo nella sua sessione
	@Test
	public void tokenMonouso() throws Exception {
		HttpSession s = new FakeServletSession();
		String azione = SingleUseTokenService.addTokenToQueryString(s, "Index?q=object/detail_edit");
		// The value follows "&amp;token=", which is 11 characters long, so substring(index + 11)
		// is the bare token.
		String token = azione.substring(azione.indexOf("&amp;token=") + 11);
		// The foreign session is tried first, so the token is still unused when its own session
		// accepts it; the next refusal in s proves that acceptance consumed it.
		rifiutato(new FakeServletSession(), token);
		assertTrue(SingleUseTokenService.checkToken(AlberoDiProva.richiesta(s, "token", token)));
		rifiutato(s, token);
		rifiutato(s, null);
	}

	@Test
	public void useToken0LiDisattiva() throws Exception {
		String prima = ApplicationConfiguration.GetInstance().getParametro("USE_TOKEN");
		ApplicationConfiguration.GetInstance().setParametro("USE_TOKEN", "0");
		try {
			HttpSession s = new FakeServletSession();
			assertEquals("Index", SingleUseTokenService.addTokenToQueryString(s, "Index"));
			assertTrue(SingleUseTokenService.checkToken(AlberoDiProva.richiesta(s, "token", null)));
		} finally {
			// Restored in finally so later tests in the same JVM see the previous USE_TOKEN even
			// when an assert fails.
			ApplicationConfiguration.GetInstance().setParametro("USE_TOKEN", prima);
		}
	}
}
