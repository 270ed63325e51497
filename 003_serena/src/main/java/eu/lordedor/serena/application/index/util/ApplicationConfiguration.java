package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.common.SerenaConfiguration;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;

/**
 * Configurazione dell'applicazione: file conf/system/config_application.xml sotto la directory del server.
 */
public class ApplicationConfiguration extends SerenaConfiguration {

	private static final String CONFIG_FILE = "/conf/system/config_application.xml";

	private static ApplicationConfiguration theSingleton = null;

	/**
	 * Se il file non si legge, la configurazione resta vuota: getParametro(nome) lancia SerenaException
	 * e getParametro(nome, default) restituisce il default.
	 */
	public static synchronized ApplicationConfiguration GetInstance() {
		if (theSingleton == null) {
			theSingleton = new ApplicationConfiguration(MapServerDirectory(CONFIG_FILE));
		}
		return theSingleton;
	}

	private ApplicationConfiguration(String nomeFile) {
		super(nomeFile);
	}

	@Override
	protected void setParametri() {
		try {
			super.setParametri();
		} catch (Exception e) {
			LogService.getInstance().error("[APPLICATION CONFIGURATION] Problemi durante la lettura di config_application");
			setParametri(new HashMap<String, String>());
		}
	}
}
