/*
 * Authenticates a login request by putting the user and pass request parameters into an XML select
 * on the _system_user entity, running that select through the persistence layer and branching on
 * the reply. A user is built only when the reply's service element has exactly two children and
 * one of them is _system_user. If that user's activation_flag is "false", control goes to
 * forcePasswordChange; any other value goes to loginSuccess. Any other reply renders the
 * errorLogin template through the PageComposer built once in the constructor, and only that
 * failure path returns markup.
 */
package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.AnonymousUser;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LoginMethod extends LoggableMethod {

	private static final long serialVersionUID = -836507580838478094L;

	private static final String METHOD_NAME = "login";

	private static final String QUERY_UTENTE = "<serena>"
			+ "<service name=\"get\">"
			+ "<_system_user operation=\"select\" target=\"*\" target-levels=\"3\">"
			+ "\t<condition>"
			+ "\t\t<user_user_id>@USERNAME@</user_user_id>"
			+ "\t\t<user_password>@PASSWORD@</user_password>"
			+ "\t\t<deletion_flag>0</deletion_flag>"
			+ "\t</condition>"
			+ "</_system_user>"
			+ "</service>"
			+ "</serena>";
	/**
	 * Composer for the failure page, built once per method instance around a LoginComponentCreator
	 * for "menu" and reused by every loginFail call.
	 */
	private PageComposer pc;

	public LoginMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
		LoginComponentCreator cCreator = new LoginComponentCreator("menu", "");
		this.pc = new PageComposer(cCreator);
	}

	@Override
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		String ret = null;
		try {
			User user = ApplicationLibrary.retrieveCurrentUser(request);

			// Verifico che esistano effettivamente i parametri
			if (request.getParameter("user") == null
					|| request.getParameter("pass") == null) {
				ret = "Non ci sono parametri!";
				throw new SerenaException(
						"Login: non ci sono parametri...",
						"login_with_no_params");
			}

			// Works on a copy, because String.replace returns new strings, so QUERY_UTENTE is the
			// same for every request.
			String queryUtente = QUERY_UTENTE;
			String username = request.getParameter("user");
			String password = request.getParameter("pass");

			// Each value is escaped before insertion so that markup characters stay text inside
			// its element when DocumentHelper parses the query; for example, the user a<b is
			// inserted as a&lt;b.
			queryUtente = queryUtente.replace("@USERNAME@", escapeXml(username));
			// With an empty password this replace is skipped and the @PASSWORD@ marker stays in
			// the query text.
			if (!password.equals(""))
				queryUtente = queryUtente.replace("@PASSWORD@", escapeXml(password));

			// Effettua la query sul database
			Document rispostaDb = null;
			try {
				// Parsing and the persistence call share one catch, so a malformed query and a
				// storage error both reach throwException with the same message.
				Document query = DocumentHelper.parseText(queryUtente);
				rispostaDb = Index.getPersistence().getRealPersistence().get(
						query);
			} catch (Exception e) {
				this.throwException("[LOGIN METHOD] Problemi con la query utente", e);
			}

			Element root = rispostaDb.getRootElement();
			Element command = root.element("service");
			// Drops the user read from the request at the start, so the outcome depends only on
			// the database reply.
			user = null;
			// Se l'utente e' valido, l'oggetto user non sara' null
			if (command.elements().size() == 2
					&& command.element("_system_user") != null) {
				// Built from the _system_user element of the reply. Any other child count, or a
				// missing _system_user, leaves user null and leads to loginFail.
				user = new User(command.element("_system_user"));
			}

			if (user != null && !(user instanceof AnonymousUser)) {
				// Se l'utente non e' ancora attivato, va forzata
				// l'assegnazione di una nuova password.
				if (command.element("_system_user").element("activation_flag")
						.getText().equals("false")) {
					this.forcePasswordChange(request, user);
				} else {
					this.loginSuccess(request, user);
				}
			} else {
				ret = this.loginFail(request);
			}

		} catch (PermissionException e) {
			this.throwException("[LOGIN METHOD] Problemi di permessi", e);
		} catch (TemplateException e) {
			this.throwException("[LOGIN METHOD] Problemi con i template", e);
		} catch (PageComposerException e) {
			this.throwException("[LOGIN METHOD] Problemi con il Page Composer",
					e);
		}
		return ret;
	}

	/*
	 * Protegge i valori inseriti nella query XML dai caratteri speciali.
	 */
	private static String escapeXml(String value) {
		// Walks the value one character at a time and replaces &, <, >, " and ' with their
		// predefined XML entities, copying every other character unchanged. The builder starts at
		// the input length, which is the smallest size the result can have.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Nel caso la login fallisca, si ri-mostra al'utente la finestra di login,
	 * con un messaggio di errore.
	 */
	protected String loginFail(HttpServletRequest request)
			throws TemplateException, PageComposerException,
			ComponentCreatorException {
		// Loads the errorLogin template for this method's lowercased name, expands it with
		// replaceCalls and renders it against a bare service element, so the page carries no user
		// data.
		DefaultTemplate template = TemplateFactory.getTemplate(this.getName()
				.toLowerCase(), "errorLogin");
		String contenuto = template.getContenuto();
		contenuto = this.replaceCalls(request, contenuto);
		template.setContenuto(contenuto);
		Document emptyUser = DocumentHelper.createDocument();
		Element data = emptyUser.addElement("service");
		return this.pc.applyTemplate(template, data, request);
	}

	/**
	 * Ritorna il nome del metodo
	 */
	@Override
	protected String getName() {
		return LoginMethod.METHOD_NAME;
	}

}
