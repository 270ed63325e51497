package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.application.functions.SimpleHtmlParser;
import eu.lordedor.serena.common.CommaParamsParser;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

/**
 * Base for widgets that rewrite a tag marked with their attribute. The attribute value is a
 * comma-separated list of name=value parameters, parsed again on every lookup.
 */
public abstract class WidgetComponent {

	protected static final String TRUE_VAL = "true";
	protected static final String FALSE_VAL = "false";

	private static final String PARAMS_SPLIT = ",";
	private static final String PARAMS_EQUAL = "=";

	protected static final String ENABLED_PARAMETER_NAME = "enabled";
	protected static final String ENABLED_DEFAULT_VALUE = TRUE_VAL;

	protected static final String CLASS_PARAMETER_NAME = "class";
	protected static final String CLASS_DEFAULT_VALUE = "";
	
	/**
	 * The seed is fixed, so each instance yields the same ID sequence, "sere_" followed by a long.
	 */
	private Random r = new Random(1000000L);

	/**
	 * An explicit enabled=false always vetoes; otherwise the subclass decides.
	 */
	protected final boolean isCandidate(HttpServletRequest request, TagNode tag) {
		if (tag.getAttributeByName(getAttributeName()) != null) {
			String isEnabled = getParameter(tag, ENABLED_PARAMETER_NAME,
					ENABLED_DEFAULT_VALUE);
			if (isEnabled != null && isEnabled.equals(FALSE_VAL)) {
				return false;
			}
			return isCandidateForTransform(request, tag);

		}
		return false;
	}
	protected boolean isCandidateForTransform(HttpServletRequest request, TagNode tag){
		return true;
	}
	public String generateRandomID(){
		return "sere_"+r.nextLong();
	}

	public int eval(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		int ret = 0;
		if (isCandidate(request, tag)) {
			ret = transform(request, tag);
		} else
			ret = 0;
		// The widget attribute is removed whether or not the tag was transformed, so it does not
		// remain in the output markup.
		tag.removeAttribute(getAttributeName());
		return ret;
	}

	/**
	 * @param tag
	 * @param parameterName
	 *            nome del parametro da cercare
	 * @return valore del parametro cercato dall'attributo del widget, se non trovato
	 *         lancia WidgetException
	 * @throws WidgetException
	 */
	protected String getMandatoryParameter(TagNode tag, String parameterName)
			throws WidgetException {
		Vector<String> ret = getAllParameters(tag, getAttributeName()).get(
				parameterName);
		if (ret != null && !ret.isEmpty()) {
			return ret.get(0);
		} else {
			LogService
					.getInstance()
					.error(
							"[WidgetComponent] errore nel passaggio dei parametri. Problemi nel ricavare "
									+ parameterName);

			throw new WidgetException(
					"[WidgetComponent] errore nel passaggio dei parametri. Problemi nel ricavare "
							+ parameterName);

		}
	}

	/**
	 * @param tag
	 * @param parameterName
	 *            nome del parametro da cercare
	 * @param default_value
	 *            valore di default se il parametro non c'è.
	 * @return valore del parametro cercato dall'attributo del widget, se non trovato
	 *         ritorna il valore di default
	 */
	protected String getParameter(TagNode tag, String parameterName,
			String default_value) {
		// Only the first value of a repeated parameter is returned. An empty value list counts as
		// absent.
		Vector<String> ret = getAllParameters(tag, getAttributeName()).get(
				parameterName);
		if (ret != null && !ret.isEmpty()) {
			return ret.get(0);
		} else {
			return default_value;
		}

	}
	/**
	 * Returns every value of a repeatable parameter, or null when it is absent.
	 */
	protected Vector<String> getParameters(TagNode tag, String parameterName) {
		return getAllParameters(tag, getAttributeName()).get(parameterName);
	}

	/**
	 * Riprendo chiave e valori dell'attributo del widget
	 * 
	 * @param tag
	 * @return elenco di coppie chiave-{valori}
	 */
	private Map<String, Vector<String>> getAllParameters(TagNode tag,
			String attributeName) {
		String attr = tag.getAttributeByName(attributeName);
		if (attr != null) {
			return CommaParamsParser.parseCommaSeparatedMultipleParams(attr);
		}
		// A tag without the attribute yields an empty map, so lookups fall back to defaults.
		return new HashMap<String, Vector<String>>();
	}

	protected String getCookie(HttpServletRequest request, String cookie_name,
			String defaultValue) {
		String ret = defaultValue;
		if (request.getCookies() != null) {
			// If several cookies share the name, the last one wins.
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(cookie_name)) {
					ret = cookie.getValue();
				}
			}
		}

		return ret;
	}

	protected TagNode retrieveRoot(TagNode tag) {
		TagNode ret = tag;
		while (ret.getParent() != null) {
			ret = ret.getParent();
		}
		return ret;
	}

	/**
	 * Parses the snippet as a whole document and returns the first element inside its body, or
	 * null when parsing fails.
	 */
	protected TagNode parse(String toadd) {
		SimpleHtmlParser parser = new SimpleHtmlParser();
		try {
			parser.parseHtml(toadd);
			TagNode[] tmp = parser.getRootNode().getElementsByName("body", true);
			return (TagNode) tmp[0].getChildTagList().get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Applica il widget al tag.
	 * 
	 * @param request
	 * @param tag
	 * @return numero di modifiche effettuate
	 * @throws WidgetException
	 */
	protected abstract int transform(HttpServletRequest request, TagNode tag)
			throws WidgetException;

	protected abstract String getAttributeName();

}
