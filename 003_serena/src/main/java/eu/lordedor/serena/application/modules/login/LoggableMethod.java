/*
 * Shared login steps for the methods of the login module. login renews the session, clears the
 * attributes listed for reset and stores the user. loginSuccess and forcePasswordChange call login
 * and then always throw a RedirectException, to the original page or to the password change form.
 * replaceCalls fills a template's @CALLS@ placeholder with hidden inputs that carry the request's
 * q and p values through the login form.
 */
package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.application.index.constants.ConstantsSession;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.metaEnvironments.MetaEnvironment;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.logging.LogService;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class LoggableMethod extends DefaultMethod {

	/**
	 * Appended once for each kept q or p value; for example, q "a/b" gives "&q=" followed by the
	 * encoded value.
	 */
	private final static String BASE_CALL_QS = "&@PARAM@=@VALUE@";
	
	protected static final String CALLS_TAG = "CALLS";
	
	protected static final String PARAM_DESTINATION = "dest";
	
	public LoggableMethod(DefaultModule parentModule_,
			String[] defaultParameters_) {
		super(parentModule_, defaultParameters_);
	}
	
	/**
	 * Logs the user in first, so the password change form is reached with an authenticated
	 * session.
	 */
	protected void forcePasswordChange(HttpServletRequest request, User loggedUser) throws RedirectException {
		login(request, loggedUser);
		throw new RedirectException("?q=userRegistration/changePassword/FORM=_system_user");
	}

	/**
	 * me falls back to the session's meta environment, and a missing attribute gives a
	 * NullPointerException. Example: URI "/app", me "X" and q "a/b" redirect to
	 * "/app?me=X&q=a%2Fb&fme=1".
	 */
	protected void loginSuccess(HttpServletRequest request, User loggedUser) throws RedirectException {
		String me = request.getParameter("me");
		if (me == null) {
			me = ((MetaEnvironment)request.getSession().getAttribute("metaEnvironment")).getName();
		}
		// loggo l'utente:
		login(request, loggedUser);
		String reqUri = request.getRequestURI();
		String calls = "";
		String[] qparams = request.getParameterValues("q");
		// Values that point at this module's login call are left out, so the redirect does not
		// lead back to the login form; with the module named "login", "login/login" is dropped.
		if(qparams != null) {
			for (String param : qparams) {
				if(!param.contains(getParentModule().getName() + "/login")) {
					calls += BASE_CALL_QS.replace("@VALUE@",ApplicationLibrary.encodeQueryValue(param)).replace("@PARAM@", "q");
				}
			}
		}
		String[] pparams = request.getParameterValues("p");
		if(pparams != null) {
			for (String param : pparams) {
				calls += BASE_CALL_QS.replace("@VALUE@",ApplicationLibrary.encodeQueryValue(param)).replace("@PARAM@", "p");
			}
		}
		
		// Marks "call" as the parent module's current call.
		getParentModule().setCurrentCall(CallMethod.METHOD_NAME);
			
		String metaEnvParam = "me="+me;
		// getRequestURI carries no query string, so the "?" branch is the usual one.
		if(reqUri.contains("?")) {
			reqUri = reqUri + "&" + metaEnvParam;
		} else {
			reqUri = reqUri + "?" + metaEnvParam;
		}
		
		String instanceId = loggedUser.getId(); 
		// The login is written to the access log against the user's id before the redirect.
		ApplicationLibrary.accessLog(request,"_system_user",instanceId,"login");
		
		// The final order is the me parameter, then the kept q and p values, then fme=1.
		reqUri += calls;
		reqUri += "&fme=1";
		throw new RedirectException(reqUri);
	}

	protected void login(HttpServletRequest request, User loggedUser) {
		// The session is renewed before the reset because renewSession copies every old attribute
		// into the new session.
		HttpSession session = renewSession(request);
		// resetto tutto quello che non mi serve per l'utente loggato
		for (String key : ConstantsSession.TO_RESET_WHEN_LOGGED_IN) {
			session.removeAttribute(key);
		}
		session.setAttribute("user", loggedUser);
		LogService.getInstance().debug("Accesso dell'utente "+loggedUser.getUsername());
	}
	
	protected String replaceCalls(HttpServletRequest request, String contenuto) {
		String calls = "";
		if(contenuto.contains("@" + CALLS_TAG + "@")) {
			// A dest parameter replaces every q value in the form with a single hidden q; p values
			// are kept in both cases.
			String dest = getMethodOptionalParameter(request, PARAM_DESTINATION);
			if(dest != null) {
				calls += "      <input type=\"hidden\" name=\"@PARAM@\" value=\"@VALUE@\" />\n".replace("@VALUE@",escapeAttribute(dest)).replace("@PARAM@", "q");
			} else {
				String[] qparams = request.getParameterValues("q");
				if(qparams != null) {
					for (String param : qparams) {
						calls += "      <input type=\"hidden\" name=\"@PARAM@\" value=\"@VALUE@\" />\n".replace("@VALUE@",escapeAttribute(param)).replace("@PARAM@", "q");
					}
				}
			}
			String[] pparams = request.getParameterValues("p");
			if(pparams != null) {
				for (String param : pparams) {
					calls += "      <input type=\"hidden\" name=\"@PARAM@\" value=\"@VALUE@\" />\n".replace("@VALUE@",escapeAttribute(param)).replace("@PARAM@", "p");
				}
			}
			// Content without the placeholder is returned unchanged; when there are no q, dest or
			// p values, the placeholder becomes empty.
			contenuto = contenuto.replace("@"+CALLS_TAG+"@", calls);
		}
		return contenuto;
	}

	// la sessione aperta prima dell'accesso lascia il posto a una nuova, con un nuovo id e gli
	// stessi attributi
	private static HttpSession renewSession(HttpServletRequest request) {
		HttpSession oldSession = request.getSession();
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Attributes are copied before invalidate because an invalidated session no longer allows
		// reading them; the following getSession call then creates the new session.
		Enumeration<String> names = oldSession.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			attributes.put(name, oldSession.getAttribute(name));
		}
		oldSession.invalidate();
		HttpSession session = request.getSession();
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			session.setAttribute(attribute.getKey(), attribute.getValue());
		}
		return session;
	}

	// rende sicuro il valore da inserire in un attributo html
	private static String escapeAttribute(String value) {
		// "&" is escaped first so that the entities added by the later replacements are not
		// escaped again. Example: a"<b becomes a&quot;&lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
