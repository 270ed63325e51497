package eu.lordedor.serena.logging;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Implementa il costrutto Singleton per il Log4J
 */
public class LogService {

	private static LogService instance = null;
	/**
	 * Root logger, used only for the start-up messages written while the constructor runs.
	 */
	private static Logger logger = Logger.getRootLogger();
	private static String configurationFile = "";

	/**
	 * Costruttore privato per l'implementazione del pattern singleton
	 * 
	 * 
	 */
	private LogService() {
		// crea il path del file di configurazione
		configurationFile = ConstantsBaseLibrary.realpath
				+ "/conf/system/logservice.xml";

		// configure() deve leggere il path assoluto del file.
		if (new File(configurationFile).exists()) {
			// configure() needs the absolute path built above. When the file is missing, the else
			// branch gives log4j a plain console setup instead of leaving it unconfigured.
			DOMConfigurator.configure(configurationFile);
			Logger.getLogger(LogService.class);
			logger.debug(
					"LOGGER: lettura del file " + configurationFile
							+ " effettuata correttamente");
		} else {
			BasicConfigurator.configure();
			logger.debug("LOGGER: Impossibile leggere il file di "
					+ "configurazione: uso la configurazione di default");
		}

		logger.debug("Inizializzato Log4J");
	}

	/**
	 * restituisce l'istanza singleton
	 * 
	 * 
	 */
	public static LogService getInstance() {
		// The first call also configures log4j, so ConstantsBaseLibrary.realpath must already be
		// set. Later calls reuse the instance and never read the file again.
		if (instance == null) {
			instance = new LogService();
		}
		return instance;
	}

	/**
	 * recupera l'oggetto Appender in base al suo nome
	 * 
	 * 
	 */
	public Appender getAppender(String name) {

		// Looks only at appenders attached to the root logger, and returns null when none has this
		// name.
		return Logger.getRootLogger().getAppender(name);
	}

	// DEFINITE NUOVE FUNZIONI PER I DIVERSI TIPI DI LOGGING. IN QUESTE NUOVE
	// FUNZIONI E' POSSIBILE DISCRIMINARE I MESSAGGI TRA LA CONSOLE E I FILE DI
	// LOG. E' POSSIBILE ANCHE TRATTARE FILE DI LOG DIVERSI PER MESSAGGI
	// DIFFERENTI

	/**
	 * Metodo per le stampe per scopo di debug
	 * 
	 * 
	 */
	public void debug(String msg) {
		// visualizza il messaggio sul file di log
		Logger.getLogger(getLoggerName()).debug(msg + "; ");

		// se e' abilitata la visualizzazione dei messaggi su console,
		// visualizza anche in console
		Logger.getLogger("console").debug(msg);

	}

	/**
	 * Metodo per le stampe per segnalare warning
	 * 
	 * 
	 */
	public void warn(String msg) {
		// Every method writes to two loggers: "console" gets the bare message, and the package
		// logger gets it with "; " appended.
		Logger.getLogger("console").warn(msg);
		Logger.getLogger(getLoggerName()).warn(msg + "; ");
	}

	/**
	 * Metodo per le stampe per segnalare errori. Come secondo parametro
	 * richiede l'oggetto Exception che ha scatenato l'errore
	 * 
	 * 
	 */
	public void error(String msg, Exception e) {
		// The console logger gets the full throwable, while the package logger gets a single line,
		// for example "Read failed; a.B.run():42; a.C.main():7; ".
		Logger.getLogger("console").error(msg, e);
		Logger.getLogger(getLoggerName()).error(
				msg + "; " + getLinearizedStackTrace(e));
	}

	/**
	 * Metodo per le stampe per segnalare errori
	 * 
	 */
	public void error(String msg) {
		Logger.getLogger("console").error(msg);
		Logger.getLogger(getLoggerName()).error(msg + "; ");
	}

	/**
	 * Metodo per le stampe per segnalare errori critici. Come secondo parametro
	 * richiede l'oggetto Exception che ha scatenato l'errore
	 * 
	 * 
	 */
	public void fatal(String msg, Exception e) {
		Logger.getLogger("console").fatal(msg, e);
		Logger.getLogger(getLoggerName()).fatal(msg + "; ", e);
	}

	/**
	 * Metodo per le stampe per segnalare errori critici
	 * 
	 */
	public void fatal(String msg) {
		Logger.getLogger("console").fatal(msg);
		Logger.getLogger(getLoggerName()).fatal(msg + "; ");
	}

	/**
	 * Metodo per le stampe per segnalare informazioni generiche
	 * 
	 * 
	 */
	public void message(String msg) {
		Logger.getLogger("console").info(msg);
		Logger.getLogger(getLoggerName()).info(msg + "; ");
	}

	/**
	 * Restituisce il nome del Logger da utilizzare
	 * 
	 */
	private String getLoggerName() {
		// Fixed name, so all messages share one logger whichever class calls.
		return "eu.lordedor.serena";
	}

	private String getLinearizedStackTrace(Exception e) {
		// A null exception is written as "unknown". Line numbers come from StackTraceElement, so
		// -1 or -2 may appear for unknown or native frames.
		if (e == null) {
			return "unknown";
		}

		String ret = "";
		try {
			StackTraceElement[] se = e.getStackTrace();
			for (int i = 0; i < se.length; i++) {
				ret += se[i].getClassName() + "." + se[i].getMethodName()
						+ "():" + se[i].getLineNumber() + "; ";
			}
		} catch (Exception ex) {
			return "unknown";
		}

		return ret;
	}
}
