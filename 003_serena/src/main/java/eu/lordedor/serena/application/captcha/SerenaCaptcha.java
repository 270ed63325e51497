/*
 * Base for the captcha variants: each subclass renders its challenge HTML for a session id,
 * validates the user's answer for that id and names itself, and that name selects its template. A
 * static check reads the USE_CAPTCHA configuration value and the current user to decide whether a
 * request must show a captcha at all.
 */
package eu.lordedor.serena.application.captcha;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;

public abstract class SerenaCaptcha {

	/*
	 * Valori per la variabile di configurazione USE_CAPTCHA
	 * */
	protected static final int NEVER_USE_CAPTCHA = 0;
	protected static final int USE_CAPTCHA_ONLY_FOR_ANONIMOUS = 1;
	protected static final int ALWAYS_USE_CAPTCHA = 2;
	protected static final int DEFAULT_CAPTCHA_VALUE = NEVER_USE_CAPTCHA;
	
	public static final String CAPTCHA_INPUT_ID = "ahctpac";
	public static final String ERROR_CAPTCHA = "ERROR_CAPTCHA";

	public abstract String getHtml(String idSessione, String errorMsg) throws TemplateException; 
	public abstract Boolean validate(final String idSessione, final String userResponse);
	
	public abstract String getName();
	
	protected ActiveTemplate getTemplate() throws TemplateException {
		// The template is looked up under the subclass name, so each variant renders its own
		// captcha markup.
		ActiveTemplate ret = new ActiveTemplate(TemplateFactory.getTemplate("captcha", "captcha", getName(), true));
		return ret;
	}
	

	public static boolean isCaptchaEnabled(HttpServletRequest request){
		int useCapchaConfiguration = SerenaCaptcha.DEFAULT_CAPTCHA_VALUE;

		try {
			// A missing USE_CAPTCHA setting falls back to the default 0, which means never.
			useCapchaConfiguration = Integer.parseInt(ApplicationConfiguration.GetInstance().getParametro("USE_CAPTCHA", Integer.toString(SerenaCaptcha.DEFAULT_CAPTCHA_VALUE)));
		} catch (NumberFormatException e) {
			// A non-numeric value such as "yes" also disables the captcha.
			useCapchaConfiguration = SerenaCaptcha.DEFAULT_CAPTCHA_VALUE;
		}

		switch (useCapchaConfiguration) {
		case SerenaCaptcha.NEVER_USE_CAPTCHA:
			return false ;
		case SerenaCaptcha.USE_CAPTCHA_ONLY_FOR_ANONIMOUS:
			return ApplicationLibrary.retrieveCurrentUser(request).isAnonimous();
		case SerenaCaptcha.ALWAYS_USE_CAPTCHA:
			return true;
		// Any other number, for example 5, turns the captcha on for every request.
		default:
			return true;
		}

	}
	
}
