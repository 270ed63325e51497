package eu.lordedor.serena.persistence;

import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder per gli oggetti sui quali sono applicate delle condizioni.
 */
public class ObjectCondition {
    private static LogService log = LogService.getInstance();

    /**
     * Keyed by className + "_" + depth, so one object per class and depth.
     */
    private Map<String, SerenaBeanLogic> map;

    /**
     * Costruttore.
     */
    public ObjectCondition() {
        this.setMap(new HashMap<String, SerenaBeanLogic>());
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
     * @return Object l'oggetto associato ad una determinata coppia
     * <code>(className, depth)</code>.
     */
    public SerenaBeanLogic get(String className, int depth) {
        String key = this.buildKey(className, depth);

        // Returns null when nothing was put for this pair.
        return (SerenaBeanLogic) this.getMap().get(key);
    }

    /**
     * Metodo per la creazione di una coppia key/value.
     *
     * @param className il nome completo della classe dell'oggetto.
     * @param depth la profondita' dell'oggetto nella lista del Dynamic
     * Fetch.
     * @param value l'oggetto associato.
     */
    public void put(String className, int depth, SerenaBeanLogic value) {
        String key = this.buildKey(className, depth);

        // A second put for the same pair replaces the earlier object.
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
        // Class "a.B" at depth 2 gives key "a.B_2".
        return className + "_" + depth;
    }

    private Map<String, SerenaBeanLogic> getMap() {
        return map;
    }

    private void setMap(Map<String, SerenaBeanLogic> map) {
        this.map = map;
    }
}
