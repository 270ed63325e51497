/*
 * Tests the captcha checks against the app folder of a copy of the data tree, on which Index is
 * started once for the whole class. For the textual captcha, the expected word is read from the
 * question in the generated HTML. Answers are sent to FormValidator.checkCaptcha through fake
 * requests that carry only the captcha parameter. USE_CAPTCHA lives in the shared configuration
 * singleton, so each test that relies on it sets its own value first.
 */
package eu.lordedor.serena.application.captcha;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.image.ImageCaptchaService;

import eu.lordedor.serena.application.AlberoDiProva;
import eu.lordedor.serena.application.index.WebApp;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.FormValidator;
import eu.lordedor.serena.auth.Group;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.common.FakeServletSession;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

public class CaptchaTest {

	@BeforeClass
	public static void avvia() throws Exception {
		AlberoDiProva.avvia(WebApp.copiaAlbero().resolve("app").toFile());
	}

	private static HttpServletRequest risposta(HttpSession s, String valore) {
		return AlberoDiProva.richiesta(s, SerenaCaptcha.CAPTCHA_INPUT_ID, valore);
	}

	/** La parola chiesta dalla domanda del captcha. */
	private static String parolaChiesta(String html) {
		Matcher m = Pattern.compile("Scrivi (.+?) parola.*&quot; (.+) &quot;", Pattern.DOTALL).matcher(html);
		assertTrue(html, m.find());
		String[] parole = m.group(2).trim().split(" ");
		// For "Scrivi la prima parola ... &quot; a b c &quot;" this returns "a". With "l'ultima"
		// it returns parole[length-1], which is "c". Any other phrase gives parole[length-2],
		// which is "b".
		return m.group(1).equals("la prima") ? parole[0] : parole[parole.length - (m.group(1).equals("l'ultima") ? 1 : 2)];
	}

	// USE_CAPTCHA=2, la domanda nella form; risposta giusta accettata una volta, sbagliata rifiutata
	@Test
	public void captchaTestuale() throws Exception {
		ApplicationConfiguration.GetInstance().setParametro("USE_CAPTCHA", "2");
		HttpSession s = new FakeServletSession();
		String html = TextSerenaCaptcha.getInstance().getHtml(s.getId(), "");
		assertTrue(html.contains("name=\"ahctpac\""));
		String giusta = parolaChiesta(html);
		assertTrue(FormValidator.checkCaptcha(risposta(s, giusta)));
		// Resending the same right answer fails, so a challenge accepts only one answer.
		assertFalse(FormValidator.checkCaptcha(risposta(s, giusta)));
		// A new question is requested so that the wrong answer is checked against a live
		// challenge.
		giusta = parolaChiesta(TextSerenaCaptcha.getInstance().getHtml(s.getId(), ""));
		assertFalse(FormValidator.checkCaptcha(risposta(s, giusta + "x")));
	}

	@Test
	public void conUseCaptcha1SoloGliAnonimi() throws Exception {
		ApplicationConfiguration.GetInstance().setParametro("USE_CAPTCHA", "1");
		HttpSession s = new FakeServletSession();
		// An anonymous session with a wrong word is rejected under USE_CAPTCHA=1.
		assertFalse(FormValidator.checkCaptcha(risposta(s, "parola")));
		// Once a user is stored under "user", the captcha is disabled and a missing answer passes.
		s.setAttribute("user", new User("1", "admin", "Amministratore", "", "admin@localhost", new Vector<Group>()));
		assertFalse(SerenaCaptcha.isCaptchaEnabled(risposta(s, null)));
		assertTrue(FormValidator.checkCaptcha(risposta(s, null)));
	}

	@Test
	public void captchaImmagine() throws Exception {
		ImageCaptchaService servizio = CaptchaServiceSingleton.getInstance();
		BufferedImage immagine = servizio.getImageChallengeForID("sessione");
		assertTrue(immagine.getWidth() > 0 && immagine.getHeight() > 0);
		assertFalse(servizio.validateResponseForID("sessione", "sbagliata"));
		try {
			// The first validation consumes the challenge, so a second one throws instead of
			// returning false.
			servizio.validateResponseForID("sessione", "sbagliata");
			fail("un captcha vale per una sola risposta");
		} catch (CaptchaServiceException e) {
		}
	}
}
