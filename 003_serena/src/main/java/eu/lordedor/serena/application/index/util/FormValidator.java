package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.captcha.SerenaCaptcha;
import eu.lordedor.serena.application.captcha.TextSerenaCaptcha;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Controlli sui dati dei form: captcha, campi obbligatori e tipi dichiarati nei bean.
 */
public class FormValidator {

	/**
	 * Vero se il captcha non e' richiesto o se la risposta e' corretta (un solo tentativo).
	 */
	public static boolean checkCaptcha(HttpServletRequest request) {
		if (!SerenaCaptcha.isCaptchaEnabled(request)) {
			return true;
		}
		return TextSerenaCaptcha.getInstance().validate(request.getSession().getId(),
				request.getParameter(SerenaCaptcha.CAPTCHA_INPUT_ID));
	}

	/**
	 * Controlla tutti i campi semplici delle classi dati del form, anche quelli nella condition
	 * (form di ricerca: una condizione vuota selezionerebbe tutte le istanze).
	 */
	public static void checkForm(MethodResponse methodResponse, Document form) throws SerenaException {
		for (Element dataClass : XSerenaLibrary.selectDataClasses(form)) {
			List<Element> fields = new ArrayList<Element>(dataClass.elements());
			if (dataClass.element("condition") != null) {
				fields.addAll(dataClass.element("condition").elements());
			}
			for (Element field : fields) {
				if (field.isTextOnly()) {
					checkType(methodResponse, dataClass, field);
				}
			}
		}
	}

	/**
	 * Controlla un campo: obbligatorio (interfaccia, needed=1) e tipo (entita': 2 numero, 3 data, 14 email).
	 * Ogni errore e' segnato sul campo (attributo error) e aggiunto alla risposta.
	 */
	public static void checkType(MethodResponse methodResponse, Element dataClass, Element field) throws SerenaException {
		String value = field.getTextTrim();
		Element interfaceItem = retrieveItem(false, dataClass.getName(), field.getName());
		if (value.length() == 0) {
			if (interfaceItem != null && "1".equals(interfaceItem.elementTextTrim("needed"))) {
				addError(methodResponse, field, "needed_field", "campo obbligatorio");
			}
			return;
		}
		Element entityItem = retrieveItem(true, dataClass.getName(), field.getName());
		String type = null;
		if (entityItem != null) {
			type = entityItem.elementTextTrim("type");
		}
		if ("2".equals(type)) {
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException e) {
				addError(methodResponse, field, "wrong_number", "il valore deve essere un numero");
			}
		} else if ("3".equals(type) && !value.equals("NOW()")) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(
						ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
				format.setLenient(false);
				format.parse(value);
			} catch (ParseException e) {
				addError(methodResponse, field, "wrong_date", "data non valida");
			}
		} else if ("14".equals(type) && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			addError(methodResponse, field, "wrong_email", "indirizzo email non valido");
		}
	}

	/**
	 * Item del bean di entita' (entity vero) o di interfaccia; null se la classe non ha bean.
	 */
	private static Element retrieveItem(boolean entity, String className, String itemName) {
		try {
			if (entity) {
				return BeanCache.getInstance().getEntityItem(className, itemName);
			}
			return BeanCache.getInstance().getInterfaceItem(className, itemName);
		} catch (DocumentException e) {
			// classe senza bean: nessuna regola
			return null;
		}
	}

	/**
	 * Segna l'errore sul campo e lo aggiunge alla risposta del metodo.
	 */
	private static void addError(MethodResponse methodResponse, Element field, String code, String message) {
		field.addAttribute("error", message);
		methodResponse.addError(code, 0, message);
	}
}
