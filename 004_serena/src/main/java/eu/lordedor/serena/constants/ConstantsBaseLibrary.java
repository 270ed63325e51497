/*
 * Holds global settings for the library: fixed query-string parameter names, configuration
 * directory paths, system error field names and the short prefixes of Serena query-string
 * parameters. A few fields are mutable statics. They are set through setRealPath, setBaseURL and
 * addRuntimeParameter, and any class can read them through the getters. Several values (urlLogin,
 * urlLoginFailed, loginAddress, pathImmagini) are taken from ConfigCommandMessages when this class
 * is first initialised, so they hold what the bundle gave at that moment.
 */
package eu.lordedor.serena.constants;

import java.util.HashMap;

/**
 * La classe 'ConstantsBaseLibrary' implementa costanti globali per le librerie
 * legate alle configurazioni di libreria JustSerena.
 * Il package utilizzato per questa classe e' il seguente:
 * eu.lordedor.serena.constants.
 */

public class ConstantsBaseLibrary {
	public static String SERENA_VERSION = "1.5b";
	
	/**
	 * Default root path; setRealPath replaces it, but values already built from it during class
	 * initialisation, such as pathImmagini, keep the default.
	 */
	public static String realpath = "/webapps/app";
	private static String baseURL = "";
	
	public static String dateFormat = "";
	

	/**
	 * QUERY_STRING_ACCESSIBLE_AMPERSAND is the HTML-escaped form that getCorrectUrl produces from
	 * QUERY_STRING_AMPERSAND.
	 */
	public final static String QUERY_STRING_ACCESSIBLE_AMPERSAND = "&amp;";
	public final static String QUERY_STRING_AMPERSAND = "&";
	public final static String QUERY_STRING_QUESTION_MARK = "?";
	public final static String QUERY_STRING_EQUALS = "=";
	
	public final static String QUERY_STRING_METAENVIRONMENT_PARAM = "me";
	public final static String QUERY_STRING_QUERY_PARAM = "q";
	public final static String QUERY_STRING_PARAMETERS_PARAM = "p";
	public final static String QUERY_STRING_ASSING_PARAM = "a";
	public final static String QUERY_STRING_NODE_PARAM = "n";
	public final static String QUERY_STRING_MENU_PARAM = "m";
	public final static String QUERY_STRING_REDIRECT_PARAM = "r";
	public final static String QUERY_STRING_DO_PARAM = "d";
	public final static String QUERY_STRING_URL_PARAM = "u";
	public final static String QUERY_STRING_TEMPLATE_PARAM = "t";
	public final static String QUERY_STRING_SUMMARY_PARAM = "s";
	
	public final static String QUERY_STRING_FORCE_ME_RELOAD = "fme";
	public final static String QUERY_STRING_FORCE_HOMEPAGE = "fhp";
	
	public final static String QUERY_STRING_LAST_NAVIGATION_MILESTONE = "lnm";
	
	public final static String LocaleDefault = "it";

	
	/**
	 * Concatenated once at class load from the default realpath and the bundle's pathRelImages
	 * entry; a missing entry yields "/webapps/app!pathRelImages!".
	 */
	public static String pathImmagini = realpath + ConfigCommandMessages.getString("pathRelImages");//TODO Centralizzare in un una classe appartenete alla piattaforma la dichiarazione del path immagini dell'app
	public final static String CONF_PATH = "/conf";
	public final static String SYSTEM_CONF_PATH = "/conf/system/";
	public final static String REMOTE_BEANS_DIR = "/conf/remote";
	public final static String ENTITIES_DIR = "/entities";
	public final static String INTERFACES_DIR = "/interfaces";
	public final static String CONTROLLERS_DIR = "/controllers";
	public final static String PERMISSIONS_DIR = "/permissions";
	public final static String TEMPLATE_DIR = "/Template";
	public final static String META_TEMPLATE_DIR = "/metatemplate";
	public final static String META_ENVIRONMENT_DIR = TEMPLATE_DIR + "/metaAmbiente";
	/**
	 * Resolves to "/app/Template/metaAmbiente/img/" through META_ENVIRONMENT_DIR; unlike
	 * pathImmagini it does not depend on realpath.
	 */
	public final static String HTTP_PATH_IMMAGINI = "/app" + META_ENVIRONMENT_DIR + "/img/";
	public final static String TEMPLATE_TMP_DIR = "/tmp";
	
	
	public final static String APP_DIR = "app";
	
	public final static String COLON_SUBSTITUTE_CHAR_IN_PATH = "--";
	public final static String SLASH_SUBSTITUTE_CHAR_IN_PATH = "__";
	
	public final static String SYSTEM_ERROR = "_system_error";
	public final static String SYSTEM_ERROR_CODE = "code";
	public final static String SYSTEM_ERROR_MESSAGES = "messages";
	public final static String SYSTEM_ERROR_MODULE = "module";
	public final static String SYSTEM_ERROR_METHOD = "method";
	public final static String SYSTEM_ERROR_LEVEL = "level";
	public final static String SYSTEM_ERROR_MESSAGE = "_system_error_message";
	public final static String SYSTEM_ERROR_MESSAGE_MESSAGE = "message";
	public final static String SYSTEM_ERROR_MESSAGE_LANGUAGE = "language"; 

	/**
	 * IDTAG holds the same text "ID" as ConstantsEntityBean.ID.
	 */
	public final static String IDTAG = "ID";
	

	
	public static final String SERENA_QS_PARAM_SEPARATOR = "/";
	public static final String SERENA_QS_PARAM_ESCAPE = "\\";
	public static final String SERENA_QS_TARGET_CLASS = "";
	/**
	 * Each condition and menu marker is three characters long, matching SERENA_QS_PREFIX_SIZE, so
	 * ClearFromSerenaQsPrefix can strip any of them by position.
	 */
	public static final String SERENA_QS_CONDITION_CLASS = "_c_";
	public static final String SERENA_QS_CONDITION_ATTRIBUTE = "_a_";
	public static final String SERENA_QS_CONDITION_VALUE = "_v_";
	public static final String SERENA_QS_CONDITION_OPERATOR = "_o_";
	public static final String SERENA_QS_CONDITION_OPERATOR_ON_ATTRIBUTES = "_O_";
	public static final String SERENA_QS_MENU_SELECT_VALUE = "_m_";
	public static final int SERENA_QS_PREFIX_SIZE = 3;
	
	/**
	 * Drops the first SERENA_QS_PREFIX_SIZE characters without checking what they are, e.g.
	 * "_a_title" becomes "title"; input shorter than three characters throws
	 * StringIndexOutOfBoundsException and null throws NullPointerException.
	 */
	public static String ClearFromSerenaQsPrefix(String par){
		return par.substring(SERENA_QS_PREFIX_SIZE, par.length());
	}

	
	/**
	 * Read once from ConfigCommandMessages when the class initialises, so the value is fixed for
	 * the life of the class.
	 */
	public static final String urlLogin = 	ConfigCommandMessages.getString("urlLogin");
	public static final String urlLoginFailed = ConfigCommandMessages.getString("urlLoginFailed");	
	

	public final static String CONDITION_TAG = "condition";
	public static final String GET_SERVICE_NAME 	= "get";
	public static final String SET_SERVICE_NAME 	= "set";
	public static final String DEFAULT_BUNDLE_NAME 	= "eu.lordedor.serena.constants.messages";
	public static final String EVERYBODY_PROFILE = "everybody";
	public static final String EVERYONE_GROUP = "Everyone";
	public static final String EVERYONE_USER = "Everyone";
	public static final String REMOTE_USER = "RemoteUser";
	public static final String EVERYONE_GROUP_ID = "4";
	public final static String SYSTEM_MENU_ITEM = "_system_menu_item";
	public static final String SYSTEM_METAENVIRONMENT = "_system_meta_environment";
	public static final String ENCODING = "ISO-8859-1"; 
	
	// Escapes the ampersands so that the url can be written into HTML
	public static String getCorrectUrl(String anUrl){
		// Every "&" is replaced, including the one inside an existing "&amp;". Applying this twice
		// therefore gives "&amp;amp;", so call it only on unescaped URLs.
		String corrected = anUrl.replace("&", "&amp;");
		return corrected;
	}
	/**
	 * Unlike urlLogin this is not final, so any code may replace the address after it is loaded
	 * from the bundle.
	 */
	public static String loginAddress = ConfigCommandMessages.getString("loginAddress");
	
	/**
	 * Process-wide name-to-value store shared by every caller; adding an existing name overwrites
	 * its value and asking for an unknown name returns null.
	 */
	private static HashMap<String, String> runtimeParameters  = new HashMap<String, String>();

	public static void setRealPath(String aPath) {
		realpath = aPath;
	}
	public static void setBaseURL(String anUlr) {
		baseURL = anUlr;
	}
	
	public static void addRuntimeParameter(String parametername, String value) {
		runtimeParameters.put(parametername, value);
	}
	public static String getRuntimeParameter(String parametername) {
		return runtimeParameters.get(parametername);
	}
	
	public static String getBaseURL() {
		return baseURL;
	}


	
}
