/*
 * Base for the methods a module exposes over HTTP: subclasses implement doMethod and getName. They
 * use helpers that read request parameters through ModuleLibrary, or through the parent module,
 * which scopes each lookup by this method's name. Default parameters are "name=value" strings
 * given at construction and parsed on demand. Template contexts are built from the module name and
 * the method name joined by a slash.
 */
package eu.lordedor.serena.application.core.modules;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

public abstract class DefaultMethod {

	private static final long serialVersionUID = -1594461021188357740L;
	
	public static final String DEFAULT_CONTENT_TYPE = "text/html";
	
	protected static final String PARAMETER_NOT_FOUND_ERROR =
		"[DefaultMethod] ParameterNotFoundError";

	protected static final String HTTP_GET = "GET";
	protected static final String HTTP_POST = "POST";
	
	/**
	 * La dimensione del test nella comparazione.
	 * Ad esempio: dimension=255 dice che il campo può contenere al massimo 255 caratteri.
	 * */
	public static final String DEF_PAR_DIM = "dimension";	

	/**
	 * L'ordinamento per i risultati di una query ad un indice.
	 * Ad esempio: order=tipo è del tipo "ordina per tipo".
	 * */
	public static final String DEF_PAR_ORDER = "order";	

	/**
	 * La classe da usare all'interno del metodo
	 * */
	public static final String DEF_PAR_CLASS = "class";	

	/**
	 * Uguale
	 * */
	protected static final String DEF_PAR_OPERATOR_EQUAL = "=";	

	/**
	 * Legenda degli operatori ammessi
	 * */
	public static final String[] DEF_ALLOWED_OPERATORES = {">=", "<=", "<>", "=", ">", "<"};
	
	/** Il modulo di cui fa parte */
	private DefaultModule parentModule;
	
	/** I parametri di default, usati nella ricerca. */
	protected String[] defaultParameters = null;
	
	/** Il tipo del contenuto di output */
	private String contentType;
	

	public DefaultMethod(
			final DefaultModule parentModule,
			final String[] defaultParameters) {
		setParentModule(parentModule);
		setDefaultParameters(defaultParameters);
		// Subclasses may override getContentType, as AjaxMethod does, and then this stored value
		// is not returned.
		setContentType(DEFAULT_CONTENT_TYPE);
	}

	
	public abstract String doMethod(
			HttpServletRequest httpServletRequest, 
			HttpServletResponse httpServletResponse) throws SerenaException;
	
	protected String getParam(HttpServletRequest request, String nome) throws IndexQueryException {
		return ModuleLibrary.getParam(request, nome);
	}
	
	/**
	 * @deprecated
	 */
	@Deprecated
	protected String[] getParams(HttpServletRequest request, String nome) throws IndexQueryException {
		return ModuleLibrary.getParams(request, nome);
	}
	
	protected String getParam(HttpServletRequest request, String nome, String default_value) {
		return ModuleLibrary.getParam(request, nome, default_value);
	}
	
	/**
	 * A missing required parameter rethrows the lookup error, while for an optional one the error
	 * becomes null.
	 */
	private String getMethodParameter(HttpServletRequest request, String nome, 
			boolean needed) throws IndexQueryException {
		try {
			return getParentModule().getMethodParameter(request, getName(), nome, needed);
		} catch (IndexQueryException iqe) {
			if (needed) {
				throw iqe;
			}
			return null;
		}
	}
	
	protected String getMethodParameter(HttpServletRequest request, String nome)
			throws IndexQueryException {
		return getParentModule().getMethodParameter(
				request, getName(), nome, true);
	}
	
	/**
	 * Any SerenaException from the lookup, not only a missing value, yields null.
	 */
	protected String getMethodOptionalParameter(HttpServletRequest request, String nome) {
		try {
			return getParentModule().getMethodParameter(request, getName(), nome, false);
		} catch (SerenaException se) {
			return null;
		}
	}
	
	/**
	 * Falls back to default_value both when the lookup throws and when it returns null.
	 */
	protected String getMethodParameter(HttpServletRequest request, String nome, String default_value) {
		String ret = null;
		try {
			ret = getMethodParameter(request, nome, false);
		} catch (Exception e) {
			ret = default_value;
		}
		if (ret == null) {
			ret = default_value;
		}
		
		return ret;
	}

	protected String[] getMethodParameters(HttpServletRequest request, String nome)
			throws IndexQueryException {
		return getParentModule().getMethodParameters(
				request, getName(), nome);
	}

	protected Document getXmlMethodParameter(HttpServletRequest request, String name) throws IndexQueryException {
		return getParentModule().getXmlMethodParameter(request, getName(), name);
	}

	/**
	 * Returns the value of the first default parameter whose name matches, or null if none does;
	 * with {"order=tipo"} and "order" it gives "tipo". A null default parameter array throws
	 * NullPointerException here.
	 */
	protected String retrieveDefaultParam(String nomeParamName) {
		String ret = null;
		for (final String currentParam : getDefaultParameters()) {
			final String currentParamName = retrieveDefaultFieldName(currentParam);

			if (currentParamName.equals(nomeParamName)) {
				ret = retrieveDefaultFieldValue(currentParam);
				break;
			}
		}	

		return ret;
	}
	
	protected String retrieveDefaultFieldName(String param) {
		String ret="";
		try {
			// Takes the text before the first "=", so "dimension=255" gives "dimension". With no
			// "=", indexOf is -1, substring throws and the name stays empty.
			ret = param.substring(0, param.indexOf(DEF_PAR_OPERATOR_EQUAL));	
		} catch (IndexOutOfBoundsException e) {}
		
		return ret;
	}

	protected String retrieveDefaultFieldValue(String param) {
		String ret="";
		try {
			// Takes the text after the first "=", so "a=b=c" gives "b=c". With no "=", the index
			// becomes 0 and the whole string is returned.
			ret = param.substring(param.indexOf(DEF_PAR_OPERATOR_EQUAL)+1);
		} catch (IndexOutOfBoundsException e) {}
		
		return ret;
	}
	
	protected String retrieveDefaultTemplateContext() {
		return retrieveDefaultTemplateContext(getName());
	}
	
	protected String retrieveDefaultTemplateContext(String methodName) {
		// Uses the module's default name, while retrieveTemplateContext uses its current name; a
		// default name x and method list give "x/list".
		return getParentModule().getDefaultName()+'/'+methodName;
	}
	
	protected String retrieveTemplateContext() {
		return retrieveTemplateContext(getName());
	}
	
	protected String retrieveTemplateContext(String methodName) {
		return getParentModule().getName()+'/'+methodName;
	}
	
	protected abstract String getName();

	protected DefaultModule getParentModule() {
		return parentModule;
	}

	private void setParentModule(DefaultModule parentModule) {
		this.parentModule = parentModule;
	}

	protected String getDefaultParameter(final String key, 
			String defaultValue) {
		for (final String keyval : getDefaultParameters()) {
			// Splitting on every "=" means "a=b=c" yields "b", unlike retrieveDefaultFieldValue.
			// "a=" splits to one element and yields an empty string.
			final String[] kv = keyval.split("=");
			if (kv[0].equals(key)) {
				if (kv.length > 1) return kv[1];
				return "";
			}
		}
		// defaultValue is returned only when no entry has the given name.
		return defaultValue;
	}
	
	protected String[] getDefaultParameters() {
		return defaultParameters;
	}

	public void setDefaultParameters(final String[] defaultParameters) {
		this.defaultParameters = defaultParameters;
	}
	

	@Deprecated
	protected void throwException(String msg, Exception e) throws SerenaException  {
		
		String errorMsg = msg;
		
		// The message is logged before the cause's message is appended, and a SerenaException is
		// always thrown.
		LogService.getInstance().error(msg, e);
		
		if (e != null) {
			e.printStackTrace();
			errorMsg += ": "+e.getMessage();
		} 
		
		throw new SerenaException(errorMsg);
	}

	protected String getContentType() {
		return contentType;
	}

	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}


	public String getProtocolName(HttpServletRequest req) {
		String s = req.getProtocol().toLowerCase();
		// "HTTP/1.1" gives "http"; a protocol string without a slash makes substring throw
		// StringIndexOutOfBoundsException.
		return s.substring(0,s.indexOf("/")).toLowerCase();
	}
}
