package eu.lordedor.serena.persistence;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.File;

/**
 * Starter for persistence 
 * 
 */
public class Starter {

	// indica se l'inizializzazione ha gia' avuto luogo
	private static boolean initAlreadyPerformed = false;

	/**
	 * inizializza la persistenza e carica le entita'
	 */
	public static void init(String configDir) throws SerenaException {
		
		// esiste un booleano interno in modo da invocare questa procedura
		// n volte senza che avvenga nulla se non la prima delle volte
		if ( !initAlreadyPerformed ){
			LogService.getInstance().debug("Starting up persistence");
			PersistenceConfiguration.ServerDirectory = configDir;
			// The flag is set only after every entity has loaded. If initEntities throws, the next
			// init call tries again from the start.
			initEntities();
			initAlreadyPerformed = true;
			LogService.getInstance().debug("done!");
		}

	}

	/**
	 * This is true only between a successful init and the next stop.
	 */
	public static boolean isInitialised(){
		return initAlreadyPerformed;
	}
	
	/**
	 * stop persistenza
	 */
	public static void stop(){ 
		LogService.getInstance().debug("Shutting down persistence");
		// Clearing the flag lets a later init call run the full startup again.
		initAlreadyPerformed = false;
		DecodingSystem.Reset();
	}
	
	/**
	 * carica le entita' contenute in serena
	 */
	public static void initEntities() throws SerenaException {

		String xmlSuffix = ".xml";
		
		// carico le entita'
		File dir = new File( PersistenceConfiguration.MapServerDirectory("/conf/entities/") );
		
		String[] children = dir.list();				
		if ( children == null ){
			throw new SerenaException("impossibile leggere la directory delle entity "+dir.getPath());
		}
		for (int i = 0; i < children.length; i++) {
			String anElem = children[i];
			// Only .xml files become entities. The entity name is the file name with ".xml"
			// removed, so "Paziente.xml" gives "Paziente".
			if ( anElem.endsWith(xmlSuffix) ){
				try {
					LogService.getInstance().debug("Initialising entity " + anElem);
					SerenaBeanLogic anInstance = new SerenaBeanLogic(anElem.replace(xmlSuffix,""));
					anInstance.mapSerenaPersistence();
				} catch (Exception e) {
					// The first entity that fails stops the loop, and the entities after it are
					// not attempted.
					throw new SerenaException("impossibile caricare entity "+anElem);
				}

			}
		}
		
	}

}
