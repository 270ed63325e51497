/*
 * Text captcha that fills its template with a question from the shared text challenge, then checks
 * the answer against the word stored for the same session id.
 */
package eu.lordedor.serena.application.captcha;

import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

public class TextSerenaCaptcha extends SerenaCaptcha {

	private static final String CAPTCHA_NAME = "text_serena_captcha";
	private static final String DOMANDA = "DOMANDA";


	private static TextSerenaCaptcha theInstance = null;

	public static TextSerenaCaptcha getInstance() {
		if (theInstance == null) {
			theInstance = new TextSerenaCaptcha();	
		}
		return theInstance;
	}



	public String getHtml(final String idSessione, final String errorMsg) throws TemplateException {

		ActiveTemplate temp = getTemplate();

		temp.replaceTag(ERROR_CAPTCHA, errorMsg);
		// Asking the question stores the expected word for this session, so getHtml must run
		// before validate for that id.
		temp.replaceTag(DOMANDA, TextSerenaChallenge.getInstance().getQuestionForID(idSessione));
		
		temp.publish();

		return temp.getContenuto();	
	}

	public Boolean validate(final String idSessione, final String userResponse) {
		// The stored answer is used up by this check, whether the answer is right or wrong.
		return TextSerenaChallenge.getInstance().validateResponseForID(idSessione, userResponse);
	}

	@Override
	public String getName() {
		return CAPTCHA_NAME;
	}

}
