/*
 * Builds the database connection-pool settings from the DATABASE element of a server-side XML file
 * and serves them as a lazily created, shared instance. GetInstance maps the fixed config path
 * through MapServerDirectory and passes it to the constructor, which reads and checks each value
 * in turn and throws on the first one that is unusable. The getters and setters only read or
 * overwrite the fields afterwards; the setters do not repeat the constructor's checks, so a setter
 * can break a rule the constructor enforced, such as max idle staying above min idle.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.common.SerenaConfiguration;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Classe per la generazione della configurazione del persistenceManager.
 *
 */
public class PersistenceConfiguration extends SerenaConfiguration {

    private static PersistenceConfiguration theSingleton = null;

    /**
     * Metodo getInstance()
     * <BR><i>@return </i>: PersistenceConfiguration theSingleton;
     * @throws SerenaException
     *
     */
    public static synchronized PersistenceConfiguration GetInstance() throws SerenaException {

        // The check and the assignment both run inside this synchronized method, so concurrent
        // first callers cannot build two instances.
        if (theSingleton == null) {
            // Any failure, including a missing XML element or a non-numeric value, is replaced by
            // one fixed message without the original cause; theSingleton stays null, so the next
            // call tries to read the file again.
            try {
                theSingleton = new PersistenceConfiguration(MapServerDirectory(CONFIG_FILE));
            } catch (Exception e) {
                String errorMsg = "[PERSISTENCE CONFIGURATION] Problemi durante la lettura di config_persistence";
                LogService.getInstance().error(errorMsg);
                throw new SerenaException(errorMsg);
            }
        }
        return theSingleton;
    }
    private String username = null;
    private String password = null;
    private String connectionString = null;
    private String driverName = null;
    private int minIdleConnections = 0;
    private int maxIdleConnections = 0;
    private int maxActiveConnections = 0;
    private long maxWait = 0;
    /**
     * Used unless the file supplies MIN_EVICTABLE_IDLE_TIME: 2 * 60 * 60 * 1000 = 7,200,000 ms,
     * two hours.
     */
    private long min_evictable_idle_time = 2 * 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*millisecond*/;
    /**
     * Used unless the file supplies EVICTION_RUN_TIME: 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private long eviction_run_time = 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*millisecond*/;
    private String logFile = null;
    private int db_type;
    /* config file path */
    private static String CONFIG_FILE = "/conf/system/config_persistence.xml";

    /**
     * Costruttore della classe PersistenceConfiguration di default
     *
     * @param nomeFile: pathname del file di configurazione delle properties;
     * @exception SerenaException
     *
     */
    public PersistenceConfiguration(String nomeFile) throws SerenaException {
        // Loads the file into xmlRoot, which every read below depends on.
        super(nomeFile);

        String message = "";

        Element elementDataBase = xmlRoot.element("DATABASE");
        // A required element that is absent makes element() return null, so getText() throws
        // NullPointerException here and at each later required read.
        username = elementDataBase.element(new QName("NOME_UTENTE")).getText();

        // A blank username only logs a warning and construction goes on; the value is stored as
        // read, without trimming.
        if (username.trim().equals("")) {
            message = "[PERSISTENCE CONFIGURATION] Errore: lo username e' vuoto o composto solo da spazi";
            LogService.getInstance().warn(message);
        }

        // The password is stored with no check, so an empty password is accepted.
        password = (elementDataBase.element(new QName("PASSWORD"))).getText();
        driverName = (elementDataBase.element(new QName("DRIVER"))).getText();

        if (driverName.trim().equals("")) {
            message = "Errore: il driver e' vuoto o composto solo da spazi";
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }

        // The @CONTEXT@ placeholder is replaced with ConstantsBaseLibrary.realpath before the
        // blank check, so a string holding only the placeholder counts as non-blank only if
        // realpath is non-blank.
        connectionString = (elementDataBase.element(new QName("STRINGA_CONNESSIONE"))).getText();
        // Modifica per gestire @CONTEXT@ sulla connection string
        connectionString = connectionString.replace("@CONTEXT@", ConstantsBaseLibrary.realpath);

        if (connectionString.trim().equals("")) {
            message = "Errore: la stringa di connessione e' vuota o composta solo da spazi";
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }

        // Integer.parseInt does not trim, so a value padded with spaces, or any non-numeric text,
        // throws NumberFormatException rather than SerenaException.
        minIdleConnections = Integer.parseInt((elementDataBase.element(new QName("MIN_IDLE_CONNECTIONS"))).getText());

        if (minIdleConnections <= 0) {
            message = "Errore: il numero minimo delle connessioni e' minore o uguale a zero e vale: " + minIdleConnections;
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }

        maxIdleConnections = Integer.parseInt((elementDataBase.element(new QName("MAX_IDLE_CONNECTIONS"))).getText());

        // The bound is strict: min 5 with max 5 is rejected and needs max 6 or more; the message
        // says "less than" but equality also fails.
        if (maxIdleConnections <= minIdleConnections) {
            message = "Errore: il numero massimo di connessioni e' minore del numero di connessioni minime e vale: " + maxIdleConnections;
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }

        // Checked only to be positive; it is not compared with either idle count.
        maxActiveConnections = Integer.parseInt((elementDataBase.element(new QName("MAX_ACTIVE_CONNECTIONS"))).getText());
        if (maxActiveConnections <= 0) {
            message = "Errore: il numero massimo delle connessioni attive e' minore o uguale a zero e vale: " + maxActiveConnections;
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }
        // Must be positive, so a zero or negative wait never reaches the pool settings.
        maxWait = Long.parseLong((elementDataBase.element(new QName("MAX_WAIT"))).getText());

        if (maxWait <= 0) {
            message = "Errore: il time out delle connessione e' minore o uguale a zero e vale: " + maxWait;
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }

        //missing eviction parameters fall back to the defaults
        Element check = (elementDataBase.element(new QName("MIN_EVICTABLE_IDLE_TIME")));
        // An absent element keeps the two-hour default and logs a warning; a present but
        // non-numeric one throws NumberFormatException.
        if (check != null) {
            min_evictable_idle_time = Long.parseLong(check.getText());
        } else {
            LogService.getInstance().warn("[PersistenceConfiguration] - parameter not found: using default : min_evictable_idle_time = " + min_evictable_idle_time);
        }

        check = (elementDataBase.element(new QName("EVICTION_RUN_TIME")));
        // Same fallback rule as above, keeping the one-hour default when the element is absent.
        if (check != null) {
            eviction_run_time = Long.parseLong(check.getText());
        } else {
            LogService.getInstance().warn("[PersistenceConfiguration] - parameter not found: using default : eviction_run_time = " + eviction_run_time);
        }

        logFile = (elementDataBase.element(new QName("LOG_FILE"))).getText();

        // Like the username, a blank log file name only warns and does not stop construction.
        if (logFile.trim().equalsIgnoreCase("")) {
            message = "[PERSISTENCE CONFIGURATION] Errore: il nome del file di log  e' vuota o composta solo da spazi";
            LogService.getInstance().warn(message);
        }

        String tmpTipoDb = (elementDataBase.element(new QName("DB_TYPE"))).getText();

        // The value must be non-blank; it is checked before conversion so blank text gets its own
        // message instead of a parse error.
        if (tmpTipoDb.trim().equalsIgnoreCase("")) {
            message = "Errore: il tipo db e' vuoto o composta solo da spazi";
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        }

        // new Integer parses the same way as Integer.parseInt, so text such as "2" becomes 2 and
        // "abc" throws NumberFormatException.
        db_type = (new Integer(tmpTipoDb).intValue());
    }

    /**
     * Stores into the parametri map, which this class uses but does not declare.
     */
    public void setParametro(String name, String value) {
        parametri.put(name, value);
    }

    public String getParametro(String name) {
        // The cast assumes the map holds String values, as getParametri's declared type states.
        return (String) parametri.get(name);
    }

    /**
     * Metodo getConnectionString
     * @return String connectionString;
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Metodo setConnectionString
     * @param connectionString
     */
    public void setConnectionString(String connectionString) {
        // Replaces the value without the placeholder substitution or blank check that the
        // constructor applies.
        this.connectionString = connectionString;
    }

    /**
     * Metodo getDriverName
     * @return String driverName
     */
    public String getDriverName() {
        return driverName;
    }

    /**
     * Metodo setDriverName
     * @param driverName: nome del driver da usare
     * <BR><i>@return </i>: void
     */
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * Metodo getPassword
     * @return String password: password del db
     */
    public String getPassword() {
        return password;
    }

    /**
     * Metodo setPassword
     * @param password: password del db
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Metodo getUsername
     * @return String username: nome dell'utente di connessione al db
     */
    public String getUsername() {
        return username;
    }

    /**
     * Metodo setUsername
     * @param username: nome dell'utente di connessione al db
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public void setMaxIdleConnections(int maxConnections) {
        // No check against minIdleConnections, so the min < max rule from the constructor can be
        // broken here.
        this.maxIdleConnections = maxConnections;
    }

    public int getMinIdleConnections() {
        return minIdleConnections;
    }

    public void setMinIdleConnections(int minConnections) {
        // Likewise unchecked, so setting it to zero or to a value at or above the max is accepted.
        this.minIdleConnections = minConnections;
    }

    public int getMaxActiveConnections() {
        return maxActiveConnections;
    }

    public void setMaxActiveConnections(int maxActiveConnections) {
        this.maxActiveConnections = maxActiveConnections;
    }

    public HashMap<String, String> getParametri() {
        // Returns the map itself rather than a copy, so changes a caller makes show up in
        // getParametri.
        return parametri;
    }

    public void setParametri(HashMap<String, String> parametri) {
        // Replaces the whole map; later setParametro and getParametro calls use the new one.
        this.parametri = parametri;
    }

    /**
     * Metodo getMaxWait
     * @return long maxWait
     */
    public long getMaxWait() {
        return maxWait;
    }

    /**
     * Metodo setMaxWait
     * @param  long timeout: time out delle connessioni;
     */
    public void setMaxWait(long timeout) {
        // Unlike the constructor, a zero or negative timeout is accepted.
        this.maxWait = timeout;
    }

    public int getDb_type() {
        return db_type;
    }

    public void setDb_type(int db_type) {
        this.db_type = db_type;
    }

    public String getSystemDir() {
        // Maps the directory holding CONFIG_FILE through the same MapServerDirectory call used by
        // GetInstance.
        return MapServerDirectory("/conf/system/");
    }

    public long getMin_evictable_idle_time() {
        return min_evictable_idle_time;
    }

    public void setMin_evictable_idle_time(long min_evictable_idle_time) {
        // Accepts any value; the constructor's two-hour default only applies at construction.
        this.min_evictable_idle_time = min_evictable_idle_time;
    }

    public long getEviction_run_time() {
        return eviction_run_time;
    }

    public void setEviction_run_time(long eviction_run_time) {
        // Accepts any value; the one-hour default only applies when the element is absent at
        // construction.
        this.eviction_run_time = eviction_run_time;
    }
}
