/*
 * Wraps another DataManagerHome so that every get or set is checked against the caller's
 * permissions before it reaches the store. Each call first resolves the User from the params map,
 * either directly or through the servlet request's session. It then finds the class of the first
 * data element and has a PermissionsHandler rewrite the query for that user and class. Only the
 * rewritten query is forwarded to the wrapped store. When the caller asks for it and logLevel
 * allows it, the rewritten query is also recorded in the _system_log class through the same
 * wrapped store.
 */
package eu.lordedor.serena.auth;

import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;
import eu.lordedor.serena.persistence.PersistenceHome;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

public class PersistenceAuthHome extends DataManagerHome {

	public static final String USER_PARAM = "user";
	public static final String REQUEST_PARAM = "request";
	/**
	 * Static and reassigned by every constructor, so all instances share it; retrieveUser depends
	 * on it being set before its error path runs.
	 */
	private static LogService log = null;
	private DataManagerHome realPersistence;
	private InstanceAuthHandler instanceAuthHandler = null;
	private String dateFormat = null;
	/**
	 * Starts as LEVEL_NONE; get only logs for LEVEL_GET or LEVEL_ALL and set only for LEVEL_SET or
	 * LEVEL_ALL, so NONE or any other string turns logging off.
	 */
	private String logLevel = LEVEL_NONE;

	
	
	private static final String LOG_QUERY_SKELTON = "<serena action=\"request\">" +
																				"\t<session>log</session>" +
																				"\t<service name=\"SET\">" +
																					"\t\t<_system_log operation=\"insert\">" +
																						"\t\t\t<date>@DATE@</date>" +
																						"\t\t\t<time>@TIME@</time>" +
																						"\t\t\t<username>@USERNAME@</username>" +
																						"\t\t\t<operation><![CDATA[@OPERATION@]]></operation>" +
																						"\t\t\t<deletion_flag>0</deletion_flag>" +
																						"\t\t\t<activation_flag>1</activation_flag>" +
																					"\t\t</_system_log>" +
																				"\t</service>" +
																			"</serena>";
	
	private static final String LEVEL_GET = "GET";
	private static final String LEVEL_SET = "SET";
	private static final String LEVEL_ALL = "ALL";
	public static final String LEVEL_NONE = "NONE";
	

	public PersistenceAuthHome(String realpath,String dateFormat,String aLogLevel){
		// Builds the wrapped store as a PersistenceHome on the same realpath.
		this(realpath, dateFormat,new PersistenceHome(realpath),aLogLevel);
	}
	
	
	public PersistenceAuthHome(String realpath,String dateFormat,DataManagerHome realDataManager,String aLogLevel) {
		log = LogService.getInstance();
		realPersistence = realDataManager;
		this.dateFormat = dateFormat;
		instanceAuthHandler = new InstanceAuthHandler(getRealPersistence());
		logLevel = aLogLevel;
	}
	

	/**
	 * Passes false, so queries made through this overload are never logged whatever logLevel is.
	 */
	public Document get(Document query, Map<String, Object> params) throws DataManagerException {
		return get(query,params,false);
	}
	
	/**
	 * The user is resolved before any filtering, so a call with neither user nor request fails
	 * before the store is touched. If the wrapped get throws, no log row is written.
	 */
	public Document get(Document query, Map<String, Object> params,boolean logTheQuery) throws DataManagerException {
		Document ret = null;
		User user = retrieveUser(params);
		String className = retrieveDefaultClassName(query);
		Document filteredQuery = filterQuery(user, query, className);
		ret = getRealPersistence().get(filteredQuery);
		if (logTheQuery&& (logLevel.equals(LEVEL_GET)||logLevel.equals(LEVEL_ALL)))
			doLog(filteredQuery,user.getUsername());
		return ret;
	}

	/**
	 * Like the two-argument get, this never logs.
	 */
	public Document set(Document query, Map<String, Object> params) throws DataManagerException {
		Document ret = set(query,params,false);
		return ret;
	}
	
	public Document set(Document query, Map<String, Object> params,boolean logTheQuery) throws DataManagerException {
		Document ret = null;
		User user = retrieveUser(params);
		String className = retrieveDefaultClassName(query);
		Document filteredQuery = filterQuery(user, query, className);
		ret = getRealPersistence().set(filteredQuery);
		if (logTheQuery&& (logLevel.equals(LEVEL_SET)||logLevel.equals(LEVEL_ALL)))
			doLog(filteredQuery,user.getUsername());
		
		return ret;
	}
	
	/**
	 * Any exception inside, including a bad date pattern or a failing insert, only produces a
	 * warning, so a logging failure never fails the operation that was already done.
	 */
	private void doLog(Document filteredQuery,String username) throws DataManagerException{
		try{
			
			String qtodo = LOG_QUERY_SKELTON;
			qtodo = qtodo.replace("@USERNAME@",username);
			String op =  filteredQuery.asXML();
			// The whole query is wrapped in the template's own CDATA section, and an inner "]]>"
			// would close that section early, so the query's own CDATA markers are removed first.
			op = op.replace("<![CDATA[","");
			op = op.replace("]]>","");
			// The date pattern comes from the persistence configuration parameter
			// INTERFACE_DATE_FORMAT, not from the dateFormat given to the constructor.
			String dateFormatStr = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
			DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
			String date = dateFormat.format(new Date());
			// Time is written as hours, minutes and seconds separated by dots, for example
			// 14.05.09.
			dateFormat = new SimpleDateFormat("HH.mm.ss");
			String time = dateFormat.format(new Date());
			qtodo = qtodo.replace("@DATE@",date);
			qtodo = qtodo.replace("@TIME@",time);
			qtodo = qtodo.replace("@OPERATION@",op);
			
			getRealPersistence().set(qtodo);
			
		}catch(Exception e){
			LogService.getInstance().warn("[PersistenceAuthHome]-> doLog: Errore nel log di un' operazione "+e.toString());
		}
	}

	private Document filterQuery(User user, Document xml, String className) throws PermissionException {
		PermissionsHandler ph = new PermissionsHandler(user);
		return ph.processDocument(xml, className);
	}

	/**
	 * An explicit "user" entry wins. Otherwise the request's session attribute "user" is used, and
	 * if that is also empty an AnonymousUser built from the client's remote address is used.
	 */
	private User retrieveUser(Map<String, Object> params) throws DataManagerException {
		User ret = (User) params.get(USER_PARAM);
		if (ret == null) {
			HttpServletRequest request = (HttpServletRequest) params.get(REQUEST_PARAM);
			if (request == null) {
				String errorMsg = "Nei parametri non e' stato specificato ne' l'utente attuale ne' la request da cui ricavare questo dato";
				log.error("[PERSISTENCE AUTH HOME] " + errorMsg);
				throw new DataManagerException(errorMsg);
			}
			// the web application keeps the logged user in the session attribute "user"
			ret = (User) request.getSession().getAttribute("user");
			if (ret == null) {
				ret = new AnonymousUser(request.getRemoteAddr());
			}
		}
		return ret;
	}

	private String retrieveDefaultClassName(Document xml) {
		// Permission filtering is applied for the class of the first data element in the query.
		return XSerenaLibrary.selectFirstDataClass(xml).getName();
	}

	public DataManagerHome getRealPersistence() {
		return realPersistence;
	}

	private String getDateFormat() {
		return dateFormat;
	}

	private InstanceAuthHandler getInstanceAuthHandler() {
		return instanceAuthHandler;
	}

}
