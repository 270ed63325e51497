package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.AnonymousUser;
import eu.lordedor.serena.auth.Group;
import eu.lordedor.serena.auth.PermissionsCache;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.listeners.SerenaSessionListener;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.dataManager.ObjectAlreadyExistsException;
import eu.lordedor.serena.dataManager.ObjectIsInconsistantException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** ApplicationLibrary racchiude un insieme di metodi di uso comune fra
 * i vari moduli dell'applicazione. E' initerpretata come una
 * "collezione" di operatori custom per l'applicazione Index.
 *
 *
 */
public final class ApplicationLibrary {

	public static final String LOG_GET = "get";
	public static final String LOG_SET = "set";
	public static final String LOG_LOGIN = "login";

	private static final String ACCESS_CLASS = "_system_access";
	private static final String ACCESS_SESSION_SLOT = "sac_session";
	private static final String ACCESS_TIME_SLOT = "sac_time";
	private static final String ACCESS_USERNAME_SLOT = "sac_username";
	private static final String ACCESS_CLASS_SLOT = "sac_class";
	private static final String ACCESS_INSTANCE_SLOT = "sac_instance";
	private static final String ACCESS_ACTION_SLOT = "sac_action";

	/** Formato del DATE accettato dal framework */
	private static DateFormat myDateFormat;





	/**
	 * Interroga il
	 * {@link eu.lordedor.serena.dataManager.DataManagerHome DataManagerHome}
	 * corrente e restituisce il documento risultato
	 *
	 * @param query
	 * @return un {@link org.dom4j.Document Document}
	 * @throws DataManagerException
	 * @throws PermissionException
	 */
	public static Document getData(Document query, HttpServletRequest request)
					throws DataManagerException,
					PermissionException {

		// The request's current user travels to the persistence layer as the "user" parameter;
		// resolving it may create a session and store an anonymous user in it.
		Map<String, Object> params = createPersistenceAuthParams( request );
		return Index
						.getPersistence()
						.get(query,
										params);

	}

	/**
	 * Same as the two-argument form, but logTheQuery is passed through to the persistence layer.
	 */
	public static Document getData(Document query, HttpServletRequest request, boolean logTheQuery)
					throws DataManagerException,
					PermissionException {

		Map<String, Object> params = createPersistenceAuthParams( request );
		return Index
						.getPersistence()
						.get(query,
										params,
										logTheQuery);

	}

	/**
	 * Aggiorna un oggetto all'interno del {@link eu.lordedor.serena.dataManager.DataManagerHome DataManagerHome} corrente
	 *
	 * @param query
	 * @return
	 * @throws DataManagerException
	 * @throws PermissionException
	 */
	public static Document setData(Document query, HttpServletRequest request)
					throws DataManagerException,
					PermissionException {

		// Goes through Index.getPersistence(). Compare setNoAuthData, which passes the object
		// returned by getRealPersistence() instead.
		return setData(query, request, Index.getPersistence(), false );

	}

	/**
	 * Aggiorna un oggetto all'interno del {@link eu.lordedor.serena.dataManager.DataManagerHome DataManagerHome} corrente.
	 *
	 * @param query
	 * @return
	 * @throws DataManagerException
	 * @throws PermissionException
	 */
	public static Document setData(Document query, HttpServletRequest request, boolean logTheQuery)
					throws DataManagerException,
					PermissionException {

		return setData(query, request, Index.getPersistence(), logTheQuery);

	}

	/**
	 * Aggiorna un oggetto all'interno del {@link eu.lordedor.serena.dataManager.DataManagerHome DataManagerHome} corrente,
	 * senza esecuzione dei controlli di autorizzazione
	 *
	 * @param query
	 * @return
	 * @throws DataManagerException
	 * @throws PermissionException
	 */
	public static Document setNoAuthData(Document query, HttpServletRequest request, boolean logTheQuery)
					throws DataManagerException,
					PermissionException {

		// The current user is still placed in the parameters; only the persistence object differs
		// from setData.
		return setData(query, request, Index.getPersistence().getRealPersistence(), logTheQuery);

	}


	/**
	 * Interroga il
	 * {@link eu.lordedor.serena.dataManager.DataManagerHome DataManagerHome}
	 * corrente lanciando una eccezione nel caso l'operazione non vada a buon fine
	 *
	 * @param query
	 * @return un {@link org.dom4j.Document Document}
	 * @throws DataManagerException
	 * @throws PermissionException
	 */
	private static Document setData(
					Document query,
					HttpServletRequest request,
					DataManagerHome persistence,
					boolean logTheQuery)
					throws DataManagerException,
					PermissionException {
		Map<String, Object> params = createPersistenceAuthParams( request );
		// Esegue la query
		Document res = persistence.set(query,
						params,
						logTheQuery);

		// Lancia eccezioni nel caso che la ritorni codici errore specifici
		if (!XSerenaLibrary.isValidResult( res )) {

			// Only these two error codes become exceptions. Any other invalid result is returned
			// as it is, so callers must still check it themselves.
			int errorCode = XSerenaLibrary.selectErrorCodeAsInt( res );
			switch (errorCode) {
				case 1048:
					throw new ObjectIsInconsistantException( res );
				case 1062:
					throw new ObjectAlreadyExistsException( res );
				default:
					break;
			}

		}

		return res;
	}

	/** Recupera dai dati la parte interna alla tag service
	 *
	 * @param data
	 * @return
	 */
	public static Element prepareDataForPresentation(Document data) {

		// The clone is detached from the result document, so callers can modify or re-parent it
		// without touching the result.
		Element ret = XSerenaLibrary.selectServiceElement(data);
		return (Element) ret.clone();

	}

	/**
	 * Ritorna l'utente che ha eseguito il login, 
	 * ovvero un'istanza della classe User, se esiste, altrimenti viene ritornato un Anonimo.
	 * <br>
	 * ritorna un AnonymousUser
		 * @param request la richiesta http effettuata dall'utente
		 * 
		 * @see User
		 * @see AnonymousUser
		 * @see HttpServletRequest
		 *
	 */
	public static User retrieveCurrentUser(HttpServletRequest request) {

		// If the "user" attribute holds something that is not a User, the cast throws
		// ClassCastException, which is not caught here.
		Object o = null;

		try {

			o = (User) request.getSession().getAttribute( "user" );

		} catch (NullPointerException e) {
		}

		if (o == null && request == null) {
			return new AnonymousUser();
		}
		if (o == null) {

			// Storing the anonymous user means later calls in the same session get this same
			// instance back.
			o = new AnonymousUser(request.getRemoteAddr());
			request.getSession().setAttribute( "user", o );

		}


		return (User) o;

	}

	/**
	 * Ritorna l'utente che ha eseguito il login, 
	 * ovvero un'istanza della classe User, se esiste, altrimenti viene ritornato un Anonimo.
	 * <br>
	 * ritorna un AnonymousUser
		 * @param session - la sessione dell'utente corrente
		 
		 * @see User
		 * @see AnonymousUser
		 * @see HttpSession
	 */
	public static User retrieveUser(HttpSession session) {

		// Unlike retrieveCurrentUser, the anonymous user is never stored in the session. A null
		// session makes getAttribute throw, which is caught, so the result is also an anonymous
		// user.
		Object o = null;

		try {

			o = (User) session.getAttribute( "user" );

		} catch (NullPointerException e) {
		}

		if (o == null) {

			o = new AnonymousUser();

		}

		return (User) o;

	}

	/**
	 * Writes one record to _system_access, but only for classes listed in ACCESS_LOG_CLASSES. No
	 * failure ever reaches the caller: a missing parameter returns silently, and every other error
	 * is logged as a warning.
	 */
	public static void accessLog(
					HttpServletRequest request,
					String className,
					String instanceId,
					String action) {

		try {

			List<String> classesToLog = null;

			try {

				String classesToLogParam = ApplicationConfiguration
								.GetInstance()
								.getParametro("ACCESS_LOG_CLASSES");
				// Matching is exact with no trimming: "doc,news" gives ["doc","news"], but "doc,
				// news" gives " news", which will not match "news".
				classesToLog = Arrays.asList(classesToLogParam.split( "," ));

			} catch (SerenaException dontCare) {
				return;
			}

			if (classesToLog.contains( className )) {

				Element currentElement = ObjectUtils
								.getXserenaRequestStandardHeader(
												request.getSession().getId(),
												LOG_SET,
												ACCESS_CLASS );
				currentElement.addAttribute( "operation", "insert" );


				Element aNewAttribute = currentElement.addElement( ACCESS_TIME_SLOT );
				// A new formatter on every call, using the persistence datetime format. A failure
				// to read that format aborts the log entry through the outer catch.
				DateFormat dateFormat = new SimpleDateFormat( retrievePersistenceDatetimeFormat() );
				String accessTime = dateFormat.format( new Date() );
				aNewAttribute.setText( accessTime );

				aNewAttribute = currentElement.addElement( ACCESS_SESSION_SLOT );
				String session = request.getSession().getId();
				aNewAttribute.setText( session );

				aNewAttribute = currentElement.addElement( ACCESS_USERNAME_SLOT );
				// Anonymous visitors are logged with the username of the AnonymousUser created for
				// them.
				String userName = retrieveCurrentUser( request ).getUsername();
				aNewAttribute.setText( userName );

				aNewAttribute = currentElement.addElement( ACCESS_CLASS_SLOT );
				aNewAttribute.setText( className );

				aNewAttribute = currentElement.addElement( ACCESS_INSTANCE_SLOT );
				aNewAttribute.setText( instanceId );

				aNewAttribute = currentElement.addElement( ACCESS_ACTION_SLOT );
				aNewAttribute.setText( action );


				// The log record is written through the authorizing setData, so the current user's
				// permissions apply to it.
				setData(
								currentElement.getDocument(),
								request);

			}

		} catch (Exception e) {
			
			LogService.getInstance().warn(
							"[APPLICATION LIBRARY] Richiesta log accessi per classe "
							+ className
							+ " non riuscita: "
							+ e);
		}

	}

	/** Rimpiazza i caratteri < e > con la loro rappresentazione
	 * in stringa, in modo che non possano essere usati in maniera
	 * malevola per inserire tags nel codice html
	 *
	 */
	public static String stripTags(String dirtyContent) {

		// Only > and < are replaced; every other character passes through unchanged. A null
		// argument throws NullPointerException.
		return dirtyContent.replace( ">", "&gt;" ).replace( "<", "&lt;" );

	}

	/**
	 * Crea i parametri tramite i quali si autenticano le query a livello di
	 * oggetti
	 */
	
	private static Map<String, Object> createPersistenceAuthParams(HttpServletRequest request) throws PermissionException {
		// The map holds only the "user" entry.
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("user", ApplicationLibrary.retrieveCurrentUser(request));
		return ret;
	}

	/**
	 * Si occupa di recuperare da persistence_configuration il formato del
	 * campo data
	 */
	public static String retrievePersistenceDatetimeFormat() throws Exception {
		String ret = null;
		try {
			// Read on every call and not cached. On failure the exception is logged and rethrown
			// to the caller.
			ret = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT");
		} catch (Exception e) {
			String errorMsg = "Impossibile ricavare il formato di DATETIME."
					+ "Assicurarsi che in config_persistence sia presente il parametro INTERFACE_DATETIME_FORMAT";
			LogService.getInstance().warn(errorMsg);
			throw e;
		}
		return ret;
	}

	/**
	 * Esegue il parsing di una data in formato stringa utilizzando il formato
	 * specificato nel file di configurazione
	 *
	 */
	public static synchronized Date parseDate(String data) {

		// The date format is read from configuration once and kept in a static field, so later
		// configuration changes are not seen by this method.
		if (myDateFormat == null) {
			try {

				myDateFormat = new SimpleDateFormat(
								PersistenceConfiguration
								.GetInstance()
								.
								getParametro( "INTERFACE_DATE_FORMAT" ) );

			} catch (SerenaException e) {

				LogService.getInstance().error( "Errore lettura file di configurazione" );

			}
		}

		try {
			return myDateFormat.parse( data );
		} catch (ParseException e) {
			
			LogService.getInstance().warn("[Application Library] Impossibile parserizzare la data " + data);
			// Unparseable input gives null rather than an exception, so callers must handle null.
			return null;
		}

	}

	/**
	 * Inserisce una nuova istanza di autorizzazione nel db
	 *
	 * @param className - classe dell'oggetto su cui si riferisce il permesso
	 * @param instanceID - id dell'istanza
	 * @param permissions - stringa di permessi
	 */
	public static void addInstancePermission(String className, String instanceID, String permissions, String groupID, HttpServletRequest request) {
		// Adds one row to _system_instance_auth (class, instance, permissions, group) and then
		// updates the in-memory caches. DataManagerException is only logged, and the caches are
		// then left as they are. Because PermissionException is not declared here, it must be
		// unchecked and will propagate.
		Document query = XSerenaLibrary.createInsertQuery( request.getSession().getId(), "_system_instance_auth" );
		Element query_root = XSerenaLibrary.selectFirstDataClass( query );

		Element cls = query_root.addElement( "sia_class" );
		cls.setText( className );

		Element id = query_root.addElement( "sia_instance" );
		id.setText( instanceID );

		Element perm = query_root.addElement( "sia_permissions" );
		perm.setText( permissions );

		Element	group = query_root.addElement( "sia_group" );
		group.setText( groupID );
		
		group.setText(groupID);
		try {
			setData(query, request);
		} catch (DataManagerException e) {
			LogService.getInstance().warn("[ApplicationLibrary] Problema nell'aggiungere un permesso di istanza - class:" + className + " id:" + instanceID + " permissions:" + permissions + " group:" + groupID);
			return;
		}

		// aggiornamento della cache
		updatePermissionCaches(groupID, className, instanceID, permissions);

	}

	/**
	 * Aggiorna le cache di gruppo per ogni istanza di utente attivo
	 * ogni cache precedente viene considerata invalida
	 */
	private static void updatePermissionCaches(String groupId, String className, String instanceID, String permissions) {
		// nel caso fosse già presente nella cache gruppo, lo rimuovo

		// resetta la cache generale
		PermissionsCache.reset();

		// recupera le sessioni attive
		for ( HttpSession session : SerenaSessionListener.getActiveSessions() ) {

			// Sessions without a stored user yield a fresh anonymous user here, whose groups are
			// checked like any other.
			User user = ApplicationLibrary.retrieveUser( session );

			for ( Group g : user.getGroups() ) {

				// Only groups whose ID equals groupId are touched; groups with a null ID are
				// skipped.
				if (g != null && g.getID() != null && g.getID().equals(groupId)) {
					// cache gruppo
					Hashtable<String, String> auths = g.getInstanceAuth().get(className);
					// The first permission for a class creates that class's table inside the
					// group's instance-auth map.
					if (auths == null) {
						g.getInstanceAuth().put(className, new Hashtable<String,String>());
						auths = g.getInstanceAuth().get(className);
					}
					if (auths.get(instanceID) != null)
						auths.remove(instanceID);
					// Overwrites any earlier permission string for this instance in the group
					// cache.
					auths.put(instanceID, permissions);
				}

			}

		}

	}


	/**
	 * Rimuove tutte le possibili implementazioni di autorizzazioni contenute nel db
	 * per una data istanza
	 *
	 * @param className - classe dell'oggetto su cui si riferisce il permesso
	 * @param instanceID - id dell'istanza
	 */
	public static void removeAllInstancePermissionForInstance(String className, String instanceID, HttpServletRequest request) {
		// creo la query di rimozione
		Element cls = DocumentHelper.createElement( "sia_class" );
		cls.setText(className);
		Element id = DocumentHelper.createElement( "sia_instance" );
		id.setText(instanceID);
		// The delete condition matches both class and instance, so rows for every group on this
		// instance are removed.
		Document query = XSerenaLibrary.createDeleteQuery( request.getSession().getId(), "_system_instance_auth", cls );
		XSerenaLibrary.addCondition( XSerenaLibrary.selectFirstDataClass(query), id );
		System.out.println( query.asXML() );
		// applico la query
		try {
			setData(query, request);
		} catch (DataManagerException e) {
			LogService.getInstance().warn("[ApplicationLibrary] Problema nella rimozione dei permessi di istanza - class:" + className + " id:" + instanceID);
		}

		// resetto eventulamente la cache
		PermissionsCache.reset();

		// rimuove l'istanza dalle cache di gruppo delle sessioni attive
		for ( HttpSession session : SerenaSessionListener.getActiveSessions() ) {
			for ( Group g : ApplicationLibrary.retrieveUser( session ).getGroups() ) {
				if (g != null) {
					Hashtable<String, String> auths = g.getInstanceAuth().get(className);
					if (auths != null)
						auths.remove(instanceID);
				}
			}
		}
	}

	/** Valore codificato per un parametro di un indirizzo (UTF-8). */
	public static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
