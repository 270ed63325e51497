package eu.lordedor.serena.persistence;

import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lista.
 *
 * Associa ad ogni coppia (classe, profondita') una lista di stringhe.
 */
public class ObjectFetchList {
    private static LogService log = LogService.getInstance();
    /**
     * Keyed by className + "_" + depth; each pair holds one list of strings.
     */
    private Map<String, List<String>> map;

    /**
     * Costruttore.
     */
    public ObjectFetchList() {
        this.setMap(new HashMap<String, List<String>>());
    }

    @Override
    public String toString() {
        return this.getMap().toString();
    }

    /**
     * Metodo per l'accesso ad un oggetto.
     *
     * @param className il nome completo della classe dell'oggetto.
     * @param depth la profondita' dell'oggetto nella lista del Dynamic
     * Fetch
     *
     * @return List l'oggetto associato ad una determinata coppia
     * <code>(className, depth)</code>.
     */
    public List<String> get(String className, int depth) {
        String key = this.buildKey(className, depth);

        // Returns the stored list itself, or null when absent; changing it changes the stored
        // entry.
        return (List<String>) this.getMap().get(key);
    }

    /**
     * Metodo per la creazione di una coppia key/value.
     *
     * @param className il nome completo della classe dell'oggetto.
     * @param depth la profondita' dell'oggetto nella lista del Dynamic
     * Fetch.
     * @param value l'oggetto associato.
     */
    public void put(String className, int depth, List<String> value) {
        String key = this.buildKey(className, depth);

        // Replaces any list already stored for the pair; the list is kept as given, not copied.
        this.getMap().put(key, value);
    }

    /**
     * Metodo per la rimozione di un oggetto.
     *
     * @param className il nome completo della classe dell'oggetto.
     * @param depth la profondita' dell'oggetto nella lista del Dynamic
     * Fetch
     */
    public void remove(String className, int depth) {
        log.debug(
                "[PERSISTENCE] Removing objectCondition (class " + className +
                ", depth " + depth + ")");

        String key = this.buildKey(className, depth);

        // Removing a pair that is absent has no effect.
        this.getMap().remove(key);
    }

    private String buildKey(String className, int depth) {
        // Class "a.B" at depth 0 gives key "a.B_0".
        return className + "_" + depth;
    }

    private Map<String, List<String>> getMap() {
        return map;
    }

    private void setMap(Map<String, List<String>> map) {
        this.map = map;
    }
}
