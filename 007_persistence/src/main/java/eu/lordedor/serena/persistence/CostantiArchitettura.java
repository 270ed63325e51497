/*
 * Shared string and int constants for the persistence layer: configuration parameter names,
 * database type codes, delete modes, statement kinds with their int codes, and SQL keyword
 * fragments for building statements. Most are final; the LIKE, IN, MAX, MIN, VIEW, join and
 * WRAPPER_STRINGA fields are plain static and can be reassigned.
 */
package eu.lordedor.serena.persistence;

public final class CostantiArchitettura {
	/* Costanti legate alla connessione al DB */
	public final static String DATABASE = "DATABASE";
	/**
	 * Each key's value equals its own name; DELETE_TYPE, for example, is read by
	 * BeanLogic.deleteByQuery through PersistenceConfiguration.getParametro.
	 */
	public final static String STRINGA_CONNESSIONE = "STRINGA_CONNESSIONE";
	public final static String NOME_UTENTE = "NOME_UTENTE";
	public final static String PASSWORD = "PASSWORD";
	public final static String DRIVER = "DRIVER";
	public final static String EMPTY = "";
	public final static String MINIDLECONNECTIONS = "MIN_IDLE_CONNECTIONS";
	public final static String MAXIDLECONNECTIONS = "MAX_IDLE_CONNECTIONS";
	public final static String MAXACTIVECONNECTIONS = "MAX_ACTIVE_CONNECTIONS";
	public final static String MAXWAIT = "MAX_WAIT";
	public final static String MIN_EVICTABLE_IDLE_TIME = "MIN_EVICTABLE_IDLE_TIME";
    public final static String EVICTION_RUN_TIME="EVICTION_RUN_TIME";

	public final static String LOG_FILE = "LOG_FILE";

	/* Tipi Database */
	public final static int DB_IS_SQLSERVER = 1;
	public final static int DB_IS_MYSQL = 2;
	public final static int DB_IS_ACCESS = 3;
	public final static int DB_IS_ORACLE = 4;
	public final static int DB_IS_H2 = 5;
	public final static String LOG4J = "LOG4J";
	public final static String FROM_DB_DATE_FORMAT = "FROM_DB_DATE_FORMAT";
	public final static String INTERFACE_DATE_FORMAT = "INTERFACE_DATE_FORMAT";
	public final static String INTERFACE_DATE_FORMAT_2 = "INTERFACE_DATE_FORMAT_2";
	public final static String INTERFACE_DATETIME_FORMAT = "INTERFACE_DATETIME_FORMAT";
    public final static String INTERFACE_DATETIME_FORMAT_2= "INTERFACE_DATETIME_FORMAT_2";
	public final static String FROM_DB_DATETIME_FORMAT = "FROM_DB_DATETIME_FORMAT";
	public final static String DELETE_TYPE = "DELETE_TYPE";
	public final static String ONTHOLOGY_MAX_DEPTH = "ONTHOLOGY_MAX_DEPTH";
	public final static int DEFAULT_ONTHOLOGY_MAX_DEPTH = 10;
	/* Cancellazione tabelle */
	public final static String DELETE_LOGICAL = "logical";
	public final static String DELETE_PHYSICAL = "physical";
	public final static String DATA_CONTAINER_MAX_SIZE = "DATA_CONTAINER_MAX_SIZE";

	/* Costanti per DataProvider */

	public final static String SELECT = "SELECT";
	public final static int INT_SELECT = 1;

	public final static String DELETE = "DELETE";
	public final static int INT_DELETE = 2;

	public final static String UPDATE = "UPDATE";
	public final static int INT_UPDATE = 3;

	public final static String INSERT = "INSERT";
	public final static int INT_INSERT = 4;

	public final static String SP_SELECT = "SP_SELECT";
	public final static int INT_SP_SELECT = 5;
	public final static String SP_UPDATE = "SP_UPDATE";
	public final static int INT_SP_UPDATE = 6;

	public final static String FROM = "FROM";
	/* Costanti per il FACTORY DATAPROVIDER */

	public final static int TYPES_QUERY = -2005;
	public final static int TYPES_IDENTIFIED_QUERY = -2006;

	/* Costante per read del db type */
	public final static String TIPO_DB = "DB_TYPE";

	/* Costanti per componenti query */
	public final static String IS = "IS";
	public final static String NULL = "NULL";
	public final static String NOT = "NOT";
	public final static String SPACE = " ";
	/**
	 * The open bracket carries a trailing space and the close bracket a leading one, so joining
	 * them around a value gives "( x )".
	 */
	public final static String PAR_APERTA = "( ";
	public final static String PAR_CHIUSA = " )";
	public final static String INTO = "INTO";
	public final static String VIRGOLA = ",";
	public final static String ORDER_BY = "ORDER BY";
    public final static String GROUP_BY = "GROUP BY";
	public final static String UGUALE = "=";
	public final static String VALUES = "VALUES";
	public final static String WHERE = "WHERE";
	/**
	 * Read as a regular expression, REGEX matches a single quote only at the start of the text;
	 * REPLACEMENT is two quotes.
	 */
	public final static String REGEX = "^'";
	public final static String REPLACEMENT = "''";
	public final static String APICE = "'";
	public final static String DOPPI_APICI = "\"";
	/**
	 * Pattern in java.text.SimpleDateFormat syntax, with a 24-hour clock and seconds.
	 */
	public final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final static String CAST = "CAST";
	public final static String AS = "AS";
	public final static String DATETIME = "DATETIME";

	public final static String AND = "AND";
	public final static String OR = "OR";
	public final static String SET = "SET";
	public final static String TARGET_ALL = "*";
	public final static String SELECT_FROM = " SELECT * FROM ";
	/**
	 * Built as SELECT_MAX_ID_START + column + SELECT_MAX_ID_END + table; for column id and table t
	 * this gives "SELECT MAX( id )+1 AS NEW_ID FROM t", and the result column is named NEW_ID.
	 */
	public final static String SELECT_MAX_ID_START = "SELECT MAX( ";
	public final static String NEW_ID = "NEW_ID";
	public final static String SELECT_MAX_ID_END = " )+1 AS NEW_ID FROM ";

	public final static String DIVERSO = "<>";
	public final static String LIKE_STAR = "%";
	
	/**
	 * These fields are not final, so code can change them at runtime.
	 */
	public static String LIKE = "LIKE";
	public static String IN = "IN";
	
	public static String MAX = "MAX";
	
	public static String MIN = "MIN";
	
	public static String VIEW = "VIEW";
	
	/* Costanti per i join */
	public static String JOIN = "JOIN";
	/**
	 * The join values are computed once when the class initialises: INNER_JOIN is "INNER JOIN",
	 * and later changes to JOIN do not alter them.
	 */
	public static String INNER_JOIN = "INNER " + JOIN;
	public static String OUTER_JOIN = "OUTER " + JOIN;
	public static String LEFT_JOIN = "LEFT " + JOIN;
	public static String RIGHT_JOIN = "RIGHT " + JOIN;
	public static String JOIN_ON = "ON";


	/* Costanti generali */
	public static String WRAPPER_STRINGA = "'";
	
	/**
	 * Integer flags where -1 means false and 1 means true; zero matches neither.
	 */
	public final static int INTEGER_FALSE = -1;
	public final static int INTEGER_TRUE = 1;

}
