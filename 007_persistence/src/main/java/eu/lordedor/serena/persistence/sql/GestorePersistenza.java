/*
 * Runs queries and updates in one of two modes: auto-commit, with a new pooled connection per
 * call, or session-bound, where one transactional connection is shared per session. Session
 * connections live in a static table keyed by session id. The Session constructor adds an entry,
 * and commit or rollback removes it, so every GestorePersistenza created for the same session
 * reuses one connection until one of them ends the transaction. The value of instanceSessionId
 * alone decides which mode getConnectionToUse and getGestoreDatiToUse serve.
 */
package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.QueryResult;
import eu.lordedor.serena.persistence.Session;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public class GestorePersistenza {

    /**
     * Entry in the shared table: the session, the GestoreDb the connection came from, the
     * connection opened with auto-commit off, and an open flag set when the entry is stored.
     */
    private class SessionManagedPersistenza {

        private Session session = null;
        private GestoreDb gestore = null;
        private Connection connection = null;
        private boolean open = false;

        SessionManagedPersistenza(Session s, GestoreDb g) {
            this.session = s;
            this.gestore = g;
        }

        public Connection getConnection() {
            return connection;
        }

        public void setConnection(Connection connection) {
            this.connection = connection;
        }

        public GestoreDb getGestore() {
            return gestore;
        }

        public void setGestore(GestoreDb gestore) {
            this.gestore = gestore;
        }

        public Session getSession() {
            return session;
        }

        public void setSession(Session session) {
            this.session = session;
        }

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }
    }
    /**
     * Set only by the no-argument constructor; in session mode it stays null and the table entry's
     * GestoreDb is used instead.
     */
    private GestoreDb gestoreDati = null;
    /**
     * Shared by all instances; creation and insertion run under the class lock, and Hashtable
     * synchronizes each single get or remove.
     */
    private static Hashtable<String, SessionManagedPersistenza> poolGestoriDati = null;
    /**
     * Non-null only for session-bound instances, and this is what switches between auto-commit and
     * transactional behaviour.
     */
    private String instanceSessionId = null;
    /**
     * Holds the last auto-commit connection borrowed by getConnectionToUse.
     */
    private Connection connection = null;

    public GestorePersistenza() throws SerenaException {
        this.gestoreDati = GestoreDb.getInstance();
    }

    /**
     * The class-level lock makes check-then-insert atomic, so two instances created at once for a
     * new session open only one connection. A later instance with the same session id gets the
     * stored connection, even one in the middle of a transaction.
     */
    public GestorePersistenza(Session aSession) throws SerenaException, SQLException {
        synchronized (GestorePersistenza.class) {
            if (GestorePersistenza.poolGestoriDati == null) {
                GestorePersistenza.poolGestoriDati = new Hashtable<String, SessionManagedPersistenza>();
            }

            if (!GestorePersistenza.poolGestoriDati.containsKey(aSession.getIdSessione())) {
                GestoreDb tmpGdb = GestoreDb.getInstance();
                SessionManagedPersistenza tmpSI = new SessionManagedPersistenza(aSession, tmpGdb);
                LogService.getInstance().debug(new StringBuilder("[DEBUG TRANSAZIONI]:apertura connessione con transazione per session ").append(aSession.getIdSessione()).toString());
                // Auto-commit is off, so every statement run through this session stays pending
                // until commit or rollback.
                tmpSI.setConnection(tmpGdb.getConnection(false));
                tmpSI.setOpen(true);
                GestorePersistenza.poolGestoriDati.put(aSession.getIdSessione(), tmpSI);
                LogService.getInstance().debug(new StringBuilder("[GestorePersistenza] -> inserting Session Managed Connection ").append(aSession.getIdSessione()).append(" into pool ").toString());
            } else {
                LogService.getInstance().debug(new StringBuilder("[GestorePersistenza] -> requested Session Managed Connection ").append(aSession.getIdSessione()).append(" has been found in pool ").toString());
            }
        }
        this.instanceSessionId = aSession.getIdSessione();
    }

    /**
     * In auto-commit mode the false flag lets GestoreDb close the connection if the query fails;
     * on success the connection goes to the QueryResult with the flag. In session mode true keeps
     * the shared connection open after a failure.
     */
    public QueryResult executeQuery(String query, String countQuery) throws SerenaException, SQLException {
        Connection theConnection = this.getConnectionToUse();
        GestoreDb gdb = this.getGestoreDatiToUse();

        if (this.instanceSessionId == null) {
            return gdb.executeQuery(theConnection, query, countQuery, false);
        } else {
            return gdb.executeQuery(theConnection, query, countQuery, true);
        }
    }

    /**
     * Only auto-commit connections are released here, because a session connection must stay open
     * for the pending commit or rollback.
     */
    public int executeUpdate(String query) throws SQLException, SerenaException {
        Connection theConnection = this.getConnectionToUse();
        try {
            return this.getGestoreDatiToUse().executeUpdate(theConnection, query);
        } finally {
            if (this.instanceSessionId == null) {
                this.gestoreDati.releaseConnection(theConnection);
            }
        }
    }

    /**
     * Commits, then in every case releases the connection and removes the session entry, so the
     * session's next GestorePersistenza starts a new transaction. If the commit fails, a rollback
     * is tried, its own errors are ignored, and a SerenaException is thrown. In auto-commit mode
     * this borrows a fresh connection just to commit it.
     */
    public void commit() throws SerenaException {
        Connection currentConnection = null;
        try {
            currentConnection = this.getConnectionToUse();
            currentConnection.commit();
        } catch (SQLException ex) {
            try {
                if (currentConnection != null) {
                    currentConnection.rollback();
                }
            } catch (SQLException e) {
            }
            String message = new StringBuilder("Errore: impossibile eseguire l'operazione ").append(ex.getMessage()).toString();
            LogService.getInstance().error(message);
            throw new SerenaException(message);
        } finally {
            this.getGestoreDatiToUse().releaseConnection(currentConnection);
            LogService.getInstance().debug(new StringBuilder("[GestorePersistenza] -> removing Session Managed Connection ").append(this.instanceSessionId).append(" from pool ").toString());
            if (this.instanceSessionId != null) {
                GestorePersistenza.poolGestoriDati.remove(this.instanceSessionId);
            }
        }
    }

    /**
     * Same cleanup as commit, but failures are only logged, never thrown, so the caller cannot
     * tell whether the rollback worked.
     */
    public void rollback() throws SerenaException {
        Connection currentConnection = null;
        try {
            currentConnection = this.getConnectionToUse();
            currentConnection.rollback();
        } catch (SQLException ex) {
            try {
                if (currentConnection != null) {
                    currentConnection.rollback();
                }
            } catch (SQLException e) {
            }
            String message = "Errore: impossibile eseguire l'operazione ";
            SerenaException ae = new SerenaException(ex.getMessage());
            LogService.getInstance().error(message, ae);
        } catch (Exception ex) {
            LogService.getInstance().error(ex.toString());
        } finally {
            this.getGestoreDatiToUse().releaseConnection(currentConnection);
            LogService.getInstance().debug(new StringBuilder("[GestorePersistenza] -> removing Session Managed Connection ").append(this.instanceSessionId).append(" from pool ").toString());
            if (this.instanceSessionId != null) {
                GestorePersistenza.poolGestoriDati.remove(this.instanceSessionId);
            }
        }
    }

    public Parametro getNewParametro() throws SerenaException {
        return this.getGestoreDatiToUse().getNewParametro();
    }

    /**
     * Computes the next id as the column maximum plus one. The table and column names go into the
     * SQL text as given; in session mode the read runs inside the open transaction. Example: a
     * maximum of 41 gives 42, read back through toString whatever numeric class the driver
     * returns.
     */
    public BigDecimal getNewId(String nomeTabella, String nomeCampo) throws SerenaException, SQLException {

        BigDecimal result = null;
        String query = new StringBuilder("SELECT MAX( ").append(nomeCampo).append(" )+1 AS NEW_ID FROM ").append(nomeTabella).toString();
        QueryResult queryResult = this.executeQuery(query, null);
        Object newId = queryResult.getCampo(0, "NEW_ID");
        queryResult.close();
        // tabella vuota: MAX e' null, il primo id e' 1 come in Query.getNextValue; H2 e MySQL danno un intero, non un BigDecimal
        if (newId == null) {
            result = BigDecimal.ONE;
        } else {
            result = new BigDecimal(newId.toString());
        }
        return result;
    }

    /**
     * In auto-commit mode each call borrows a new connection, so each public method calls this
     * once and releases what it got. In session mode the table entry must still exist, which means
     * commit or rollback must not have run yet.
     */
    private Connection getConnectionToUse() throws SerenaException, SQLException {
        if (this.instanceSessionId != null) {
            return GestorePersistenza.poolGestoriDati.get(this.instanceSessionId).getConnection();
        } else {
            this.connection = this.gestoreDati.getConnection(true);
            return this.connection;
        }
    }

    private GestoreDb getGestoreDatiToUse() throws SerenaException {
        if (this.instanceSessionId != null) {
            return GestorePersistenza.poolGestoriDati.get(this.instanceSessionId).getGestore();
        } else {
            return this.gestoreDati;
        }
    }
}
