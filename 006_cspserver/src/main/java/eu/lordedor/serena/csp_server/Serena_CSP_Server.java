package eu.lordedor.serena.csp_server;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.auth.AnonymousUser;
import eu.lordedor.serena.auth.PersistenceAuthHome;
import eu.lordedor.serena.auth.PersistenceContainer4Auth;
import eu.lordedor.serena.auth.requestFilterByProfile.ProfilePermissionsCoordinator;
import eu.lordedor.serena.common.SerenaConfiguration;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.nodes.NodeLibrary;
import eu.lordedor.sharedMemoryBridge.Error;
import eu.lordedor.sharedMemoryBridge.Server;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class Serena_CSP_Server extends Server {
	private static final String GUID_PARAM = "GUID";

	private static final String LOCAL_PATH = "webapps/app";

	private PersistenceAuthHome persistence;

	private int servedRequests = 0;

	private int clientNumber = 0;

	private static final int MESSAGE_XML = 1;

	private static final int MESSAGE_TERMINATE = 2;

	@SneakyThrows
	public Serena_CSP_Server() {
		super();

		initPersistence();

		// recupera GUID della directory di lavoro
		String tmpGUID = null;
		try {
			tmpGUID = ApplicationConfiguration.GetInstance().getParametro(
					GUID_PARAM);
		} catch (SerenaException e) {
			e.printStackTrace();
		}

		// inizializza server
		setGUID(tmpGUID);
		if (start()) {

			// stampa
			LogService.getInstance().debug("Server attivato: invio fake request");

			// effettua fake request
			doFakeRequest();

			// ciclo di vita del server
			LogService.getInstance().debug("Fake request terminata: server pronto");

			runLifeCicle();

			stop();

			// stampa
			LogService.getInstance().debug("Server disattivato");
			LogService.getInstance().debug(servedRequests + "");

		}

		finalize();
	}

	private void initPersistence() {
		// inizializzazione componenti persistenza
		String basePath = LOCAL_PATH;
		ConstantsBaseLibrary.realpath = basePath;

		try {
			ProfilePermissionsCoordinator.init();
			SerenaConfiguration.ServerDirectory = ConstantsBaseLibrary.realpath;
			ConstantsBaseLibrary.dateFormat = ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");

			String logLevel = "NONE";
			try {
				logLevel = ApplicationConfiguration.GetInstance().getParametro("LOG_LEVEL");
			} catch (Exception e) { // in questo caso si vuole ingnorare le eccezioni
				LogService.getInstance().warn("[SERENA SERVLET] log_level par not found");
			}

			// recupera oggetto persistenza
			persistence = new PersistenceAuthHome(ConstantsBaseLibrary.realpath, ConstantsBaseLibrary.dateFormat, logLevel);

			// inizializzazione container per oggetto persistenza
			PersistenceContainer4Auth.init(persistence);

		} catch ( Exception e) {
			LogService.getInstance().error("[SERENA SERVLET] Problemi durante l'inizializzazione  della servlet", e);
			throw new RuntimeException("[SERENA SERVLET] Problemi durante l'inizializzazione  della servlet", e);
		}
	}

	/** Invio di una richiesta fittizia all'avvio del server */
	protected abstract void doFakeRequest();

	protected void serverError(int tipo, String messaggio) {
		// stampa errore
		LogService.getInstance().debug(messaggio);

		// in ogni caso terminazione del ciclo di vita
		if ( tipo == Error.QUEUE_IS_FULL ) {
			exitLifeCicle();
		} else {
			exitLifeCicle();
		}
	}

	protected void serverNotify(int evento, String GUID) {
		// tipi evento previsti: 0 = client connesso, 1 = client disconnesso
		switch (evento) {
		case Server.NOTIFY_CLIENT_CONNECTED:
			LogService.getInstance().debug("Il client " + GUID + " si \u00e8 connesso");
			clientNumber++;
			LogService.getInstance().debug("Numero client connessi = " + clientNumber);
			break;
		case Server.NOTIFY_CLIENT_DISCONNECTED:
			LogService.getInstance().debug("Il client " + GUID + " si \u00e8 disconnesso");
			clientNumber--;
			LogService.getInstance().debug("Numero client connessi = " + clientNumber);
			if (clientNumber == 0) {
				exitLifeCicle();
			}
			break;
		default:
			break;
		}
	}

	protected void serverReceivedMessage(
			String GUIDSource,
			int tipo,
			int requestID,
			String content) {
		// stampa
		LogService.getInstance().debug("Ricevuto messaggio da " + GUIDSource);
		LogService.getInstance().debug("param1=" + tipo + " param2=" + requestID);
		LogService.getInstance().debug("param3=" + content);

		// tipi di messaggio previsti
		switch (tipo) {
		case MESSAGE_XML: {
			// estrai Dom4j dal contenuto del messaggio
			Document xml;
			try {
				xml = parseMessage(content);
				// servi richiesta
				serverReceivedMessageXML(GUIDSource, requestID, xml);
			} catch (DocumentException e) {
				// stampa
				e.printStackTrace();
			}

			break;
		}
		case MESSAGE_TERMINATE: {
			exitLifeCicle();
			break;
		}
		default:
			break;
		}
	}

	private static Document parseMessage(String content) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(content));
	}

	protected void serverReceivedMessageXML(
			String GUIDSource,
			int requestID,
			Document xml ) {
		// data
		Document ret = null;
		try {
			// estrai user info
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("user", new AnonymousUser());

			// in quanto server per sincronizzazione non si è autenticati, di
			// conseguenza i dati vengono manipolati in nome dell'utente
			// anonimo

			// recupera il primo data class contenuto nel messaggio
			Element dataClass = XSerenaLibrary.selectFirstDataClass(xml);
			if (dataClass != null) {
				// se presente attributo specifico
				String op = XSerenaLibrary.retrieveOperation(dataClass);
				if (op != null) {
					// operazioni di update
					if ( op.equals("insert") ||
							op.equals("delete") ||
							op.equals("update")) {
						// aggiunge la sessione nell'XML
						XSerenaLibrary.addSession(xml, GUIDSource);

						ret = persistence.set(xml, params);

					// operazioni di lettura
					} else if (op.equals("select")) {
						// invoca persistenza
						ret = persistence.get(xml, params);
					} else {
						LogService.getInstance().warn("[Serena_CSP_Server] Attributo \"Operation\" non valido ");
					}
				} else {
					LogService.getInstance().warn("[Serena_CSP_Server] Attributo \"Operation\" non trovato ");
				}
			} else {
			LogService.getInstance().warn("[Serena_CSP_Server] Nodo radice non trovato nella query");
			}
			servedRequests++;

		} catch (DataManagerException e) {
			e.printStackTrace();
			// il client riceve l'errore come risposta alla sua richiesta
			ret = NodeLibrary.createErrorReply(e.getMessage());
		}
		// esegue invio se:
		//	- request corretta
		//	-  indirizzo GUId valido
		if (ret != null && !GUIDSource.equals("")) {
			serverSendMessageXML(GUIDSource, requestID, ret);
		}
	}

	/**
	 * Invia messaggio XML al destinatario specificato
	 *
	 * @param GUID
	 *                GUID del destinatario
	 * @param requestId
	 *                id della richiesta
	 * @param xml
	 *                dom4j Document XML
	 */
	private void serverSendMessageXML(String GUID, int requestId, Document xml) {
		// esegui send su server
		// param1 = MESSAGE_XML
		// param2 = requstID
		// param3 = DOM4J Document : xml.asXML()
		messageToClient(GUID, MESSAGE_XML, requestId, xml.asXML());
	}

}
