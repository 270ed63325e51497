package eu.lordedor.serena.application.index;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.auth.PersistenceAuthHome;
import eu.lordedor.serena.auth.PersistenceContainer4Auth;
import eu.lordedor.serena.auth.requestFilterByProfile.ProfilePermissionsCoordinator;
import eu.lordedor.serena.common.SerenaConfiguration;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet base dell'applicazione: inizializza una sola volta percorso reale, configurazione e
 * persistenza, condivisa da tutte le servlet.
 */
public abstract class SerenaServlet extends HttpServlet {

	private static final long serialVersionUID = 5116429313318874137L;

	private static DataManagerHome persistence = null;

	/**
	 * Parametro di runtime (ConstantsBaseLibrary) con l'indirizzo assoluto del contesto
	 * (schema, host, porta, contesto) dell'ultima richiesta: lo usa chi scrive indirizzi fuori da
	 * una richiesta (SiteMapTask).
	 */
	public static final String SITE_URL_PARAMETER = "SITE_URL";

	/**
	 * Persistenza con controllo dei permessi; null finche' nessuna servlet e' stata inizializzata.
	 */
	public static DataManagerHome getPersistence() {
		return persistence;
	}

	public void init() throws ServletException {
		synchronized (SerenaServlet.class) {
			if (persistence != null) {
				return;
			}
			// il percorso reale va impostato prima del primo LogService e dei permessi
			setUpRealPath();
			try {
				ProfilePermissionsCoordinator.init();
				SerenaConfiguration.ServerDirectory = ConstantsBaseLibrary.realpath;
				ConstantsBaseLibrary.dateFormat = ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");

				String logLevel = "NONE";
				try {
					logLevel = ApplicationConfiguration.GetInstance().getParametro("LOG_LEVEL");
				} catch (SerenaException e) {
					LogService.getInstance().warn("[SERENA SERVLET] log_level par not found");
				}

				PersistenceAuthHome home = new PersistenceAuthHome(ConstantsBaseLibrary.realpath, ConstantsBaseLibrary.dateFormat, logLevel);
				PersistenceContainer4Auth.init(home);
				persistence = home;
			} catch (Exception e) {
				LogService.getInstance().error("[SERENA SERVLET] Problemi durante l'inizializzazione della servlet", e);
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Percorso reale dei dati: la directory app/ della web app, con separatori "/".
	 */
	private void setUpRealPath() {
		String realpath = getServletContext().getRealPath("/");
		realpath = realpath.replace("\\", "/");
		realpath = realpath.replace("c:", "/");
		if (!realpath.endsWith("/")) {
			realpath += "/";
		}
		ConstantsBaseLibrary.setRealPath(realpath + "app/");
	}

	/**
	 * Imposta l'URL base dei link e la lingua della sessione; non scrive nulla nella risposta.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ConstantsBaseLibrary.setBaseURL(request.getContextPath() + "/Index");
		ConstantsBaseLibrary.addRuntimeParameter(SITE_URL_PARAMETER, request.getScheme() + "://" + request.getServerName()
				+ ":" + request.getServerPort() + request.getContextPath());
		HttpSession session = request.getSession();
		if (session.getAttribute("LANGUAGE") == null) {
			session.setAttribute("LANGUAGE", ApplicationConfiguration.GetInstance().getParametro(
					"DEFAULT_LANGUAGE", ConstantsBaseLibrary.LocaleDefault));
		}
	}

	/**
	 * Intestazioni senza cache e contenuto html nella codifica dell'applicazione.
	 */
	protected HttpServletResponse initResponse(HttpServletResponse response) {
		return initResponse(response, "text/html; charset=" + ConstantsBaseLibrary.ENCODING);
	}

	protected HttpServletResponse initResponse(HttpServletResponse response, String contentType) {
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "" + System.currentTimeMillis());
		response.setContentType(contentType);
		return response;
	}
}
