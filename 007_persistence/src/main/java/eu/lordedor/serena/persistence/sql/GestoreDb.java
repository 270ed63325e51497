/*
 * Sets up a process-wide DBCP connection pool from PersistenceConfiguration and runs SQL over
 * connections taken from it. getInstance builds the single instance lazily. Its constructor loads
 * the JDBC driver class, then configures a GenericObjectPool and registers it with a PoolingDriver
 * under a fixed name, so that getConnection can later reach the pool through DriverManager with
 * the matching URL. executeQuery hands the open ResultSet and connection to QueryResult, while
 * executeUpdate closes its own statement. Callers return connections through releaseConnection,
 * and getNewParametro picks the SQL dialect helper from the configured database type.
 */
package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.CostantiArchitettura;
import eu.lordedor.serena.persistence.PersistenceConfiguration;
import eu.lordedor.serena.persistence.QueryResult;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;

public class GestoreDb {

    private static final String SERENA_POOL_NAME = "serenaPool";
    /**
     * URL the pooling driver recognises; its suffix must equal the name the pool is registered
     * under in setUpConnectionPool, or DriverManager finds no pool for it.
     */
    private static final String JDBC_POOL_DRIVER = "jdbc:apache:commons:dbcp:" + SERENA_POOL_NAME;
    private static final String GET_CONNECTION_ERROR = "[SERVER SOVRACCARICO] Impossibile recuperare la connessione dal pool: ";
    private static final String CLOSE_CONNECTION_ERROR = "Errore durante il rilascio della connessione: ";
    private static final String WRONG_CONNECTION_ERROR = "Errore: non e' stata passata una connessione instanziata correttamente";
    private static final String WRONG_QUERY_ERROR = "Errore: La query SQL non e' corretta";
    private static final String EXECUTE_QUERY_ERROR = "Errore: impossibile eseguire la query ";
    private static final String FETCH_QUERY_RESULT = "Errore: impossibile costruire QueryResult dal record set risultante ";
    /**
     * Lazily created single instance, only ever assigned inside the synchronized getInstance.
     */
    private static GestoreDb instance;
    private PersistenceConfiguration config;

    /**
     * Driver loading must come before pool setup, because the connection factory opens raw
     * connections through DriverManager with the configured URL.
     */
    private GestoreDb() throws SerenaException {
        config = PersistenceConfiguration.GetInstance();
        registerDriver();
        setUpConnectionPool();
    }

    /**
     * Synchronized so that concurrent first callers build one instance and register the pool once.
     * If the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized GestoreDb getInstance() throws SerenaException {
        if (instance == null) {
            instance = new GestoreDb();
        }
        return instance;
    }

    /**
     * Loading the class lets the driver register itself with DriverManager. A failure is only
     * printed, so a wrong driver name shows up later, when the first connection is requested.
     */
    private void registerDriver() {
        try {
            Class.forName(this.config.getDriverName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpConnectionPool() {

        // Created without a factory; the PoolableConnectionFactory built below installs itself as
        // this pool's factory.
        GenericObjectPool pool = new GenericObjectPool(null);

        Properties props = new Properties();
        props.setProperty("user", this.config.getUsername());
        props.setProperty("password", this.config.getPassword());
        // Extra driver property, sent with the credentials on every physical connection the
        // factory opens.
        props.setProperty("autoReconnect", "true");

        DriverManagerConnectionFactory connFactory =
                new DriverManagerConnectionFactory(this.config.getConnectionString(),
                props);

        pool.setMinIdle(this.config.getMinIdleConnections());
        pool.setMaxIdle(this.config.getMaxIdleConnections());
        pool.setMaxActive(this.config.getMaxActiveConnections());
        pool.setMaxWait(this.config.getMaxWait());
        pool.setMinEvictableIdleTimeMillis(this.config.getMin_evictable_idle_time());
        pool.setTimeBetweenEvictionRunsMillis(this.config.getEviction_run_time());
        // Connections are validated when borrowed and during idle eviction runs, which use the
        // interval and idle threshold set just above.
        pool.setTestOnBorrow(true);
        pool.setTestWhileIdle(true);

        try {
            // Sends DriverManager log output to the configured file; if the writer cannot be
            // opened, the error is logged and setup goes on without it.
            DriverManager.setLogWriter(new PrintWriter(new FileWriter(this.config.getLogFile())));
        } catch (Exception e) {
            LogService.getInstance().error("[GESTORE DB] cannot instanciate log writer");
        }

        // Kept only for its side effect of attaching itself to the pool. The arguments mean no
        // statement pool, no validation query, not read-only, and auto-commit on by default.
        new PoolableConnectionFactory(connFactory, pool, null, null, false, true);

        // Registering under SERENA_POOL_NAME is what makes JDBC_POOL_DRIVER resolve to this pool.
        PoolingDriver driver = new PoolingDriver();
        driver.registerPool(SERENA_POOL_NAME, pool);
    }

    /**
     * Runs a SELECT on a connection the caller supplies and wraps the still-open ResultSet in a
     * QueryResult together with the connection, the count query and the transaction flag. The
     * statement is scroll-insensitive and read-only, so the result can be moved through in both
     * directions.
     */
    public QueryResult executeQuery(Connection connection, String query, String countQuery,
            boolean withinTransaction) throws SerenaException, SQLException {
        Statement statement = null;
        QueryResult queryResult = null;
        ResultSet resultSet = null;
        if (connection == null) {
            throw new SerenaException(GestoreDb.WRONG_CONNECTION_ERROR);
        }
        if (query == null || query.length() == 0) {
            throw new SerenaException(GestoreDb.WRONG_QUERY_ERROR);
        }

        try {
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            LogService.getInstance().debug(new StringBuilder("[GESTORE DB] La query eseguita: ").append(query).toString());
            resultSet = statement.executeQuery(query);
            queryResult = new QueryResult(resultSet, connection, query, countQuery, withinTransaction);

            return queryResult;
        } catch (SQLException ex) {
            // On an SQL failure, a connection outside a transaction is closed here, because the
            // caller gets no QueryResult to close it through. A transactional connection stays
            // open for the session's commit or rollback, and the original exception is rethrown.
            if (connection != null && !withinTransaction) {
                connection.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
            throw ex;
        } catch (Exception any) {
            throw new SerenaException(FETCH_QUERY_RESULT + query + ":" + any.getMessage());
        }
    }

    /**
     * Takes an auto-commit connection, runs the update and returns the connection to the pool even
     * when the update throws.
     */
    public int executeUpdate(String query) throws SQLException, SerenaException {
        Connection conn = getConnection(true);
        try {
            return executeUpdate(conn, query);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Runs a write or DDL statement on the given connection and returns the driver's update count.
     * The connection stays open; only the statement is closed.
     */
    public int executeUpdate(Connection connection, String query) throws SQLException, SerenaException {
        int result = -1;
        Statement statement = null;
        if (connection == null) {
            throw new SerenaException(GestoreDb.WRONG_CONNECTION_ERROR);
        }
        if (query == null || query.length() == 0) {
            throw new SerenaException(GestoreDb.WRONG_QUERY_ERROR);
        }
        try {
            statement = connection.createStatement();
            LogService.getInstance().debug(new StringBuilder("[GESTORE DB] La query eseguita: ").append(query).toString());
            result = statement.executeUpdate(query);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception any) {
            throw new SerenaException(EXECUTE_QUERY_ERROR + query + ": " + any.getMessage());
        } finally {
            // An exception thrown from this finally block replaces any exception already on its
            // way out.
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new SerenaException(EXECUTE_QUERY_ERROR + query + ": " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Closing a pooled connection hands it back to the pool. Null and already-closed connections
     * are skipped, so a second call on the same connection does nothing.
     */
    public void releaseConnection(Connection connection) throws SerenaException {
        try {
            if (connection != null) {
                if (!connection.isClosed()) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            LogService.getInstance().error(CLOSE_CONNECTION_ERROR, e);
            throw new SerenaException(GestoreDb.CLOSE_CONNECTION_ERROR + e.getMessage());
        }
    }

    /**
     * take counts attempts from 1. Example: take 1 fails, so a warning is logged and the method
     * recurses with take 2; if that attempt also fails, 2 < 2 is false, so the error is logged as
     * fatal and rethrown.
     */
    private Connection getConnection(boolean autoCommit, int take) throws SerenaException, SQLException {
        final int MAX_TRIES = 2;
        Connection result = null;
        try {
            result = DriverManager.getConnection(JDBC_POOL_DRIVER);
            result.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            if (take < MAX_TRIES) {
                LogService.getInstance().warn(new StringBuilder("[GESTORE DB] ATTENTION: got rotten connection ... retrying for the ").append(take).append("th time").toString());
                take++;
                result = getConnection(autoCommit, take);
            } else {
                LogService.getInstance().fatal("[GESTORE DB - FATAL] " + GET_CONNECTION_ERROR, e);
                throw e;
            }
        }
        return result;
    }

    /**
     * GestorePersistenza calls this with false to open session transactions, and with true for
     * single statements.
     */
    public Connection getConnection(boolean autoCommit) throws SerenaException, SQLException {
        return getConnection(autoCommit, 1);
    }

    /**
     * Returns a new, empty helper for the configured database type; a type with no case raises a
     * SerenaException.
     */
    public Parametro getNewParametro() throws SerenaException {
        Parametro parametro = null;
        switch (this.config.getDb_type()) {
            case CostantiArchitettura.DB_IS_SQLSERVER: // SQL Server
                parametro = new ParametroSqlServer();
                break;
            case CostantiArchitettura.DB_IS_MYSQL: // MySQL
                parametro = new ParametroMySql();
                break;
            case CostantiArchitettura.DB_IS_ORACLE: // Oracle
                parametro = new ParametroOracle();
                break;
            case CostantiArchitettura.DB_IS_H2: // H2
                parametro = new ParametroH2();
                break;

            default:
                throw new SerenaException("Errore: Tipo di Database non gestito");
        }
        return parametro;
    }
}
