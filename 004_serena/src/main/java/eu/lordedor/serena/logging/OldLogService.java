package eu.lordedor.serena.logging;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Questa classe rappresenta il servizio di log; viene utilizzata per definire 
 * il file di configurazione del servizio di log e discriminare i messaggi 
 * (non si utilizza il Pattern Singleton per definire il servizio di log)
 *
 */
@SuppressWarnings("all")
@Deprecated

public class OldLogService {
	
	private static Logger logger = Logger.getRootLogger();
	private static String configurationFile="";

	
	/**
	 * Questo metodo configura il servizio di log secondo il nome del file di configurazione
	 * 
	 */
	public static void configure(){
		//Definisce il path del file di configurazione
		configurationFile = ConstantsBaseLibrary.realpath + "/conf/system/logservice.xml";
		
			// Unlike LogService, this does not check that the file exists and has no fallback
			// configuration.
			DOMConfigurator.configure(configurationFile);
			Logger.getLogger(OldLogService.class).debug("Inizializzato Log4J");
			// The success notice is logged at warn level on the root logger.
			logger.warn("LOGGER: lettura del file "+configurationFile+ " effettuata correttamente");
}
	
	
	/**
	 * Metodo per verificare la corretta inizializzazione del servizio di log
	 * 
	 * 
	 */
	public static boolean isAlreadyInit(){
		
		if (configurationFile!=null && configurationFile.length()>0)
			return true;
		else
			return false;
	}

	/**
	 * Metodo per la visualizzazione di messaggi di debug
	 * 
	 * 
	 */
	public static void debug(String Mess){
		// Each method logs through a logger named by getCallerClassName(), so levels and appenders
		// follow that name in the configuration file.
		Logger.getLogger(getCallerClassName()).debug(Mess);
	    
	}	
	
	/**
	 * Metodo per la visualizzazione di messaggi di warning
	 * 
	 * 
	 */
	public static void warn(String Mess){
		Logger.getLogger(getCallerClassName()).warn(Mess);
	}	

	/**
	 * Metodo per la visualizzazione di messaggi di errore
	 * 
	 * 
	 */
	public static void error(String Mess, Exception e){
		Logger.getLogger(getCallerClassName()).error(Mess, e);
	}	
	
	
	/**
	 * Metodo per la visualizzazione di messaggi di errore
	 * 
	 * 
	 */
	public static void error(String Mess){
		Logger.getLogger(getCallerClassName()).error(Mess);
	}		

	
	
	/**
	 * Metodo per la visualizzazione degli altri tipi di messaggi
	 * 
	 * 
	 */
	public static void message(String Mess){
		Logger.getLogger(getCallerClassName()).info(Mess);
	}
	
	/**
	 * Questo metodo cattura il nome dell'oggetto che ha invocato il metodo di LOG
	 * 
	 * 
	 */
	public static String getCallerClassName() { 
		// Created only to capture the current stack; it is never thrown.
		Exception e=new Exception("");
		StackTraceElement[] se=e.getStackTrace();
		return se[Math.min(2, se.length-1)].getClassName();
	} 	
}
