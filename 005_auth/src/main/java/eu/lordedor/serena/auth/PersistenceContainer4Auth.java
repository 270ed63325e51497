/*
 * Holds one static DataManagerHome for auth code; init must run before getPersistence, which
 * otherwise logs an error and returns null.
 */
package eu.lordedor.serena.auth;

import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.logging.LogService;

public class PersistenceContainer4Auth {
	private static DataManagerHome persistence = null;

	public static void init(DataManagerHome persistenceToUse) {
		setPersistence(persistenceToUse);
		

	}

	public static DataManagerHome getPersistence() {
		if (persistence == null) {
			LogService
					.getInstance()
					.error(
							"[PERSISTENCE CONTAINER] Prima di usare Auth va inizializzata la classe Auth.PersistenceContainer");
		}
		return persistence;
	}

	private static void setPersistence(DataManagerHome persistence) {
		DataManagerHome persistenceToUse = persistence;
		// A PersistenceAuthHome is unwrapped to its inner store, so calls through this holder do
		// not go through permission filtering.
		if (persistenceToUse instanceof PersistenceAuthHome) {
			persistenceToUse = ((PersistenceAuthHome) persistenceToUse)
					.getRealPersistence();
		}
		PersistenceContainer4Auth.persistence = persistenceToUse;
	}

}
