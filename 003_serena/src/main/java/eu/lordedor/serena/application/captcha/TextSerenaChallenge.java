/*
 * Builds text questions that ask for the first, second-to-last or last word of a random ten-word
 * slice of a fixed passage, and checks answers against them. Each question records its expected
 * word in a static map keyed by session id. Validation removes that entry, so each question can be
 * answered once. Every interface overload produces a fresh question and ignores the locale.
 */
package eu.lordedor.serena.application.captcha;

import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.text.TextCaptchaService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class TextSerenaChallenge implements TextCaptchaService {

	private static final int LUNGHEZZA_FRASE = 10;

	/**
	 * The map is shared by every caller, and each access to it is synchronized on the map itself.
	 */
	private static HashMap<String, String> vals = new HashMap<String, String>();
	private static Random random = new SecureRandom();
	private static final String testo = "studiando e lavorando con il computer non ci si sofferma mai su quelli che generalmente vengono percepiti "+
		"come aspetti secondari o accessori del lavorare davanti ad un computer quali ad esempio la illuminazione della stanza la posizione del monitor "+
		"della tastiera e del mouse non meno importante e la posizione che si assume quando si lavora al computer non sembra ma il lavoro al computer "+
		"se effettuato in condizioni non adatte puo causare danni sia al apparato visivo come affaticamento e dolore dovuto al contrasto di luce del monitor "+
		"sia al apparato muscolo scheletrico di polsi e schiena dovuti al uso continuo della tastiera e ad una scorretta postura sulla sedia";
	private static String[] parole = testo.split(" ");

	private static final String domanda = "<strong>Scrivi @POSIZIONE@ parola di questa frase:</strong>"+
			"<br /><p>&quot; @FRASE@ &quot;</p>";

	private static final String PRIMA = "la prima";
	private static final String PENULTIMA = "la penultima";
	private static final String ULTIMA = "l'ultima";

	private TextSerenaChallenge() {
	}

	private static TextSerenaChallenge theInstance = null;

	public static TextSerenaChallenge getInstance() {
		if (theInstance == null) {
			theInstance = new TextSerenaChallenge();	
		}
		return theInstance;
	}

	private String getChallenge(String id) {
		String frase = "";
		String pos = "";
		String soluzione = "";
		// nextInt returns 0 to length-11, so the last index used, inizio+9, stays inside the word
		// array.
		int inizio = random.nextInt(parole.length-LUNGHEZZA_FRASE);
		for (int i=inizio; i<inizio+LUNGHEZZA_FRASE; i++) {
			frase += parole[i] + " ";
		}
		switch (random.nextInt(3)) {
		case 0: pos = PRIMA; soluzione = parole[inizio]; break;
		// The second-to-last word of the slice: with inizio 4 the slice covers indexes 4 to 13, so
		// the answer is index 12.
		case 1: pos = PENULTIMA; soluzione = parole[inizio+LUNGHEZZA_FRASE-2]; break;
		case 2: pos = ULTIMA; soluzione = parole[inizio+LUNGHEZZA_FRASE-1]; break;
		}
		synchronized (vals) {
			// A new question for the same id replaces any answer still pending.
			vals.put(id, soluzione+"");
		}
		// The slice text keeps a trailing space after its last word.
		return domanda.replace("@POSIZIONE@", pos).replace("@FRASE@", frase);
	}

	public void removeSession(String id) {
		synchronized (vals) {
			TextSerenaChallenge.vals.remove(id);
		}
	}

	@Override
	public String getTextChallengeForID(String id) throws CaptchaServiceException {
		return getChallenge(id);
	}

	@Override
	public String getTextChallengeForID(String id, Locale locale) throws CaptchaServiceException {
		return getChallenge(id);
	}

	@Override
	public Object getChallengeForID(String id) throws CaptchaServiceException {
		return getChallenge(id);
	}

	@Override
	public Object getChallengeForID(String id, Locale locale) throws CaptchaServiceException {
		return getChallenge(id);
	}

	@Override
	public String getQuestionForID(String id) throws CaptchaServiceException {
		return getChallenge(id);
	}

	@Override
	public String getQuestionForID(String id, Locale locale) throws CaptchaServiceException {
		return getChallenge(id);
	}

	@Override
	public Boolean validateResponseForID(String id, Object response) throws CaptchaServiceException {
		boolean ret = false;
		String atteso;
		synchronized (vals) {
			// Removing the entry rather than reading it makes each answer single-use, and a wrong
			// guess also discards it.
			atteso = vals.remove(id);
		}
		// Matching is exact and case-sensitive; a null response or an unknown id gives false.
		if (atteso != null && atteso.equals(response)) {
			ret = true;
		}
		return ret;
	}


}
