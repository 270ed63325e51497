package eu.lordedor.serena.application.core.modules;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.metaEnvironments.MetaEnvironment;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class ModuleLibrary {
	/**
	 * ritorna la stringa remplazzando un eventuale "&" non espresso come per esempio
	 * "&amp;" con il corretto "&amp;" (in modo da renderla conforme alla dtd)
	 * 
	 * @param dirtyContent
	 * @return
	 */
	public static String replaceWithAccessibleAmpersand(String dirtyContent)
	{
		// Any & not followed by lowercase letters or a numeric reference and a semicolon becomes
		// &amp;. For example, "a & b" gives "a &amp; b", while "&amp;" and "&#39;" stay as they
		// are. "&AMP;" does not match [a-z]+; so its & is replaced too. dirtyContent must not be null.
		String ret = dirtyContent.replaceAll("&(?!([a-z]+|#[0-9]+|#[xX][0-9a-fA-F]+);)", "&amp;");
		return ret;
	}
	
	/**
	 * ritorna la stringa date in input ripulita minimamente per
	 * rendere una stringa utilizzabile in un tag &lt;a href="..."&gt;
	 * 
	 * @param dirtyContent
	 * @return
	 */
	public static String replaceWithAccessibleHref(String dirtyContent)
	{
		// Only spaces are encoded, so "a b" gives "a%20b". Every other character is left
		// untouched.
		String ret = dirtyContent.replaceAll(" ", "%20");
		return ret;
	}
	
	
	/**
	 * carica il valore della variabile definita dal UrlBuilder relativo al modulo passato,
	 * al metodo e al parametro da ottenere
	 * @param request (viene usato solo il parametro "q")  
	 * @param moduleName Nome del modulo
	 * @param methodName Nome del metodo
	 * @param paramKey Nome parametro
	 * @param needed true se e' obbligatorio, false in caso contrario
	 * @return valore del parametro, null se non trovato
	 * @throws IndexQueryException se il parametro e' obbligatorio e non e' stato trovato
	 */
	public static String getMethodParameter(HttpServletRequest request, String moduleName, String methodName, String paramKey, boolean needed) throws IndexQueryException
	{
		String ret = null;
		String methodParams[];
		
		// If no q value starts with "module/method/", searchMethodParams finds no parameters and
		// the result stays null, which then goes through the needed check.
		try
		{
			//dalla request ricavo l' elenco di parametri per il metodo
			String[] qParams = request.getParameterValues("q");
			// A missing q only logs a warning. ret stays null, so whether this throws is decided
			// by the needed check below.
			if(qParams == null) 
				LogService.getInstance().warn("[MODULE LIBRARY] Si e' cercato dileggere il parametro q che pero' " +
						"manca");
			else
			{
				methodParams = searchMethodParams(moduleName, methodName, qParams);
				
				//cerco il parametro ": <parameterID>=<parameterValue>"
				ret = searchParamInMethodParams(paramKey, methodParams);
				ret = ApplicationLibrary.stripTags(ret);
			}	
		}
		catch (NullPointerException e) {}
		
		// A missing value throws only when needed is true. Otherwise the caller receives null.
		if ((ret == null) && needed)
		{
			LogService.getInstance().warn("[MODULE LIBRARY] Problemi nel ricavare un parametro dall'url: Parametro " + paramKey + " non trovato" );
			// The params order is module, method, key, and it is passed with the message key
			// "missing_required_parameter".
			Vector<String> params = new Vector<String>();
			params.add(moduleName);
			params.add(methodName);
			params.add(paramKey);
			throw new IndexQueryException("", "missing_required_parameter", params );
		}
		
		return ret;
	}
	
	
	/**
	 * carica il valore della variabile definita dal UrlBuilder relativo al modulo passato,
	 * al metodo e al parametro da ottenere
	 * @param request (viene usato solo il parametro "q")  
	 * @param moduleName Nome del modulo
	 * @param methodName Nome del metodo
	 * @param paramKey Nome parametro
	 * @return valori del parametro separati da virgola
	 * @throws IndexQueryException se il parametro non e' stato trovato
	 */
	public static String[] getMethodParameters(HttpServletRequest request, String moduleName, String methodName, String paramKey) throws IndexQueryException
	{
		String p;
		// needed is true, so a missing value has already thrown inside getMethodParameter.
		p = getMethodParameter(request, moduleName, methodName, paramKey, true);
		
		if (p != null)
		{
			p = ApplicationLibrary.stripTags(p);
			// The value is split on every comma, so "1,2,3" gives three values. Trailing empty
			// strings are dropped by String.split.
			return p.split(",");
		}
		else
			throw new IndexQueryException("[ModuleLibrary] parametro " + moduleName + "/" + methodName + "/" + paramKey);
	}
	
	/**
	 * dovrebbe caricare il valore dell'XML della variabile definita dal UrlBuilder relativo
	 * al modulo passato, al metodo e al parametro da ottenere;
	 * attualmente ritorna sempre un documento vuoto
	 * @param request (viene usato solo il parametro "q")  
	 * @param moduleName Nome del modulo
	 * @param methodName Nome del metodo
	 * @param paramKey Nome parametro (tipicamente el)
	 * @return documento vuoto
	 * @throws IndexQueryException 
	 */
	public static Document getXmlMethodParameter(HttpServletRequest request, String moduleName, String methodName, String paramKey) throws IndexQueryException
	{
		Document ret = DocumentHelper.createDocument();
		return ret;
	}
	
	/**
	 * restituisce l'istanza del modulo attivo con l'id indicato,
	 * presa dal meta environment della sessione
	 * 
	 * @param request 
	 * @param moduleId
	 * @return
	 */
	public static DefaultModule retrieveModuleFromCurrentModules(HttpServletRequest request, String moduleId)
	{
		// getSession() creates a session if there is none. If no MetaEnvironment is stored under
		// "metaEnvironment", the next line throws NullPointerException.
		MetaEnvironment currentMetaEnv = (MetaEnvironment) request.getSession().getAttribute(
				"metaEnvironment");
		
		// The cast throws ClassCastException if the stored module is not a DefaultModule.
		return (DefaultModule) currentMetaEnv.getActiveModules().get(moduleId);
	}
	
	/**
	 * restituisce true se la pagina richiesta e' la hp, falso altrimenti
	 * (devo considerare il caso di una richiesta "administration/log_out",
	 * in tal caso la loggin page verra' caricata via home page ma in realta'
	 * non dovra' essere mostrata la home page bensi' la login page)
	 * 
	 * @param request
	 * @return
	 */
	public static boolean isRequestHomePage(HttpServletRequest request)
	{
		String qPar  = request.getParameter("q");
		String forceHp  = request.getParameter("fhp");
		// The home page applies when q is absent, when the first q value is "calendar/month", or
		// when fhp is exactly "1".
		if ((qPar == null) || (qPar.equals("calendar/month")) || ((forceHp != null) && (forceHp.equals("1"))))
			return true;
		
		return false;
	}
	
	@Deprecated
	protected static void throwException(String msg, Exception e) throws SerenaException
	{
		String errorMsg = msg;
		LogService.getInstance().error(msg,e);
		// Only the cause's message is kept, giving "msg:cause message". The original exception is
		// logged but not chained.
		throw new SerenaException(errorMsg + ":" + e.getMessage());
	}
	
	/**
	 * carica il value del parametro con quel nome
	 * @param request
	 * @param paramName
	 * @return value del parametro con quel nome
	 * @throws IndexQueryException se il parametro non esiste
	 */
	public static String getParam(HttpServletRequest request, String paramName) throws IndexQueryException
	{
		String ret;

		//ottengo i parametri della richiesta 
		Map<String,String[]> params = request.getParameterMap();
		String [] parameters = params.get(paramName);
		// A name with an empty value array counts as missing, and only the first value is used.
		if (parameters != null && parameters.length > 0)
		{
			ret = parameters[0];
			ret = ApplicationLibrary.stripTags(ret);
		}
		else
			throw new IndexQueryException(PARAMETER_NOT_FOUND_ERROR);
		return ret;
	}  
	
	/**
	 * carica il value del parametro con quel nome e default_value in caso non esista
	 * @param request
	 * @param paramName
	 * @param default_value
	 * @return value del parametro con quel nome
	 * default_value se non esiste
	 */
	public static String getParam(HttpServletRequest request, String paramName, String default_value)
	{
		String ret;

		//ottengo i parametri della richiesta 
		Map<String,String[]> params = request.getParameterMap();
		String [] parameters = params.get(paramName);
		// The default is returned as given, without stripTags.
		if (parameters != null && parameters.length > 0)
		{
			ret = parameters[0];
			ret = ApplicationLibrary.stripTags(ret);
		}
		else
			ret = default_value;
		return ret;
	} 
	
	
	/**
	 * carica il value del parametro con quel nome e va a splittare l'array di parole
	 * dell'input
	 * @param request
	 * @param paramName
	 * @return array dei parametri
	 */
	@Deprecated
	public static String[] getParams(HttpServletRequest request, String paramName) throws IndexQueryException {
		String ret;

		//ottengo i parametri della richiesta 
		Map<String,String[]> params = request.getParameterMap();
		try
		{
			// A missing name makes get return null and the indexing fail. The catch below maps
			// that to PARAMETER_NOT_FOUND_ERROR.
			ret = (params.get(paramName))[0];
			ret = ApplicationLibrary.stripTags(ret);
			return ret.split(",");
		}
		catch (NullPointerException ex)
		{
			throw new IndexQueryException(PARAMETER_NOT_FOUND_ERROR);
		}
	}  
	
	protected static final String PARAMETER_NOT_FOUND_ERROR = "[ModuleLibrary] ParameterNotFoundError";
	
	private static final String COMPLEX_PARAMETERS_SEPARATOR = ",";
	/**
	 * These placeholder words hide escaped sequences while splitting. An input that already
	 * contains these literal words is restored as \ or / as well.
	 */
	private static final String DOUBLE_ESCAPE_REPLACE = "ILDOPPIOESCAPE";
	private static final String SEPARATOR_ESCAPED_REPLACE = "STRINGARIMPIAZZOSEPARATOREESCAPATO";
	
	/**
	 * cerca i parametri del metodo nei parametri di query:
	 * il modo con cui e' strutturata la query string e' ad esempio
	 * "/Index/q=<nome_modulo>/<nome_metodo>/<nome_param_1>=<valore_param_1>/<nome_param_2>=<valore_param_2>&q=...."
	 * ===> devo riuscire a prendere solo i parametri
	 * 
	 * unescaping:
	 * userei il sistema del doppio carattere di escape ma e' troppo "noioso"
	 * usero' il seguente sistema:
	 * 		/	diventa	\/
	 * 		,	diventa	\,
	 * 		=	diventa	\=
	 * 		&	diventa	\&
	 * i simboli sono quelli reali, quindi:
	 * 		\	diventa	\\
	 * 
	 * @param moduleName
	 * @param methodName
	 * @param qParams
	 * @return
	 */
	private static String[] searchMethodParams(String moduleName, String methodName, String[] qParams)
	{
		// The trailing slash keeps "mod/meth/" from matching "mod/methX/...".
		String prefix = moduleName + "/" + methodName + "/";

		// If no q value matches, there are no parameters.
		String methodParams = null;
		for(String qParam : qParams)
		{
			// Only the first matching q value is used.
			if ((qParam != null) && (qParam.startsWith(prefix)))
			{
				methodParams = qParam;
				break;
			}
		}
		if (methodParams == null)
		{
			return new String[0];
		}
		
		//tolgo il prefisso "<nome_modulo>/<nome_metodo>/"
		methodParams = methodParams.substring(prefix.length());
		//parametra la query in modo da returnare un elenco di stringhe "param=value"
		//ATTENZIONE QUESTA STRINGA E' ESCAPATA : devo staccare solo sugli slash non escapati
		
		methodParams = methodParams.replace("\\\\", DOUBLE_ESCAPE_REPLACE);
		// Double backslashes are hidden first so that an escaped backslash before a slash still
		// splits. For example, "a\\/b" becomes "aILDOPPIOESCAPE/b", which splits into "a\" and
		// "b".
		methodParams = methodParams.replace("\\/", SEPARATOR_ESCAPED_REPLACE);
		// String.split drops trailing empty strings, so "x=1/y=2/" gives ["x=1", "y=2"].
		String[] ret = methodParams.split("/");
		
		for (int i = 0; i < ret.length; i++)
		{
			//ora e' il momento di ripristinare i simboli:
			//devo ripristinare gli slash escapati e i doppi escape
			ret[i] = ret[i].replace(DOUBLE_ESCAPE_REPLACE, "\\");
			// Only \\ and \/ are unescaped here. Sequences such as \= and \, stay in the returned
			// strings.
			ret[i] = ret[i].replace(SEPARATOR_ESCAPED_REPLACE, "/");
		}
		return ret;
	}
	
	/**
	 * cerca il parametro con il nome specificato da paramKey nell'elen di stringhe
	 * methodParams e ne returna il corrispondente value
	 * @param paramKey
	 * @param methodParams
	 * @return
	 */
	private static String searchParamInMethodParams(String paramKey, String[] methodParams)
	{
		String ret = null;
		
		// paramKey goes into a regular expression unquoted, so it must be a plain name without
		// regex metacharacters.
		String prefix = paramKey + "=";

		for(String methodParam : methodParams)
		{
			if (methodParam.matches("^" + prefix + ".*"))
			{
				ret = methodParam;
				break;
			}
		}
		
		if (ret != null)
			ret = ret.substring(prefix.length());
		return ret;
	}
	
	
	/**
	 * returna i parametri passati nella request per la coppia (module,method)
	 * @param request
	 * @param module
	 * @param method
	 * @return
	 */
	public static HashMap<String, Vector<String>> getParametersMap(HttpServletRequest request, String module, String method)
	{
		HashMap<String, Vector<String>> ret = new HashMap<String, Vector<String>>();
		Vector<String> vals;
		String key, val;
		
		
		// A missing q, or no q value for this module/method, gives an empty map.
		String[] qParams = request.getParameterValues("q");
		if (qParams == null)
		{
			return ret;
		}
		String[] params = searchMethodParams(module, method, qParams);
		for (String param : params)
		{
			// Each entry reads "key=value". "k=a=b" yields "a", and "k=" or "k" yield "".
			String[] parts = param.split("=");
			key = parts[0];
			if (parts.length > 1)
			{
				val = parts[1];
			}
			else
			{
				val = "";
			}
			
			vals = ret.get(key);
			// Repeated keys collect their values in the order they appear in the query.
			if (vals == null)
			{
				vals = new Vector<String>();
				ret.put(key, vals);
			}
			
			vals.add(val);
		}
		
		return ret;
	}
	
}
