/*
 * Caches per-module key/value parameters, which are read once from the persistence layer through
 * an XML select on the module-parameter class, and serves them by module and parameter name. A
 * lazily created singleton holds a map from module name to that module's parameter map. load fills
 * that map on the first getValue call and returns at once on later calls. If loading fails, the
 * singleton reference is cleared so the next getInstance builds a fresh object, while the instance
 * already held keeps its non-null, partly filled map. A null module falls back to "object"; one
 * getValue throws on a failed lookup, the other returns a supplied default.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Collection;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;

public class ModuleParameterConfiguration {

	private static String MySerenaClass = "_system_module_parameter";
	private static String MySerenaAttrParameter = "smp_name";
	private static String MySerenaAttrValue = "smp_value";
	private static String MySerenaAttrModule = "smp_module";
	private static String MySerenaAttrModuleClass = "_system_module";
	private static String MySerenaAttrModuleName = "sm_name";
	private static String DefaultModule = "object";

	private static ModuleParameterConfiguration TheSingleton = null;
	
	private HashMap<String, HashMap<String, String>> allModulesChache = null;
	
	
	/**
	 * Creates the instance on first call; after Reset the next call builds a new one, whose cache
	 * is loaded again on first use.
	 */
	public static ModuleParameterConfiguration getInstance() {
		
		if (TheSingleton == null) {
			TheSingleton = new ModuleParameterConfiguration();
		}
		return TheSingleton;
	}

	public static void Reset() {
		
		TheSingleton = null;
	}
	
	/**
	 * Loads the parameters of all modules from table _system_module_parameter into the cache, only once.
	 *
	 * @throws SerenaException if the parameters cannot be read
	 */
	private synchronized void load() throws SerenaException {
		// The map is assigned before the query runs, so load queries at most once per instance,
		// even when that query then fails.
		if (allModulesChache == null) {
			allModulesChache = new HashMap<String, HashMap<String, String>>();
		}
		else {
			return;
		}
		try {
			// The select asks for parameter name and value, and, through the module reference, the
			// module's name, nested as smp_module/_system_module/sm_name to match how each row is
			// read back below.
			Element xquery = ObjectUtils.getXserenaRequestStandardHeader("anything", "get", MySerenaClass);
			xquery.addAttribute("operation", "select");
			xquery.addAttribute("target", "?");
			xquery.addElement(MySerenaAttrParameter);
			xquery.addElement(MySerenaAttrValue);
			Element thisElement = xquery.addElement(MySerenaAttrModule);
			thisElement = thisElement.addElement(MySerenaAttrModuleClass);
			thisElement.addElement(MySerenaAttrModuleName);
			Document xmlResponse = Index.getPersistence().getRealPersistence().get(xquery.getDocument());
			Element xmlResponseRootElement = xmlResponse.getRootElement();
			// Rows are read from the "service" child of the response root, one element per row
			// named after the parameter class.
			Collection<Element> elements = xmlResponseRootElement.element("service").elements(MySerenaClass);
			// Rows are grouped by module name. When the name changes, the map already stored for
			// that module is reused, or a new one is started, so a module's rows need not be
			// adjacent.
			String theCurrentModule = "";
			HashMap<String, String> thisModuleCache = null;
			for (Element element : elements) {
				String thisModule = element.element(MySerenaAttrModule).element(MySerenaAttrModuleClass).elementText(MySerenaAttrModuleName).toString();
				if (!theCurrentModule.equals(thisModule)) {
					theCurrentModule = thisModule;
					thisModuleCache = allModulesChache.get(theCurrentModule);
					if (thisModuleCache == null) {
						thisModuleCache = new HashMap<String, String>();
						allModulesChache.put(theCurrentModule, thisModuleCache);
					}
				}
				String theParam = element.elementText(MySerenaAttrParameter);
				String theValue = element.elementText(MySerenaAttrValue);
				// If a module has two rows with the same parameter name, the later row overwrites
				// the earlier one.
				thisModuleCache.put(theParam, theValue);
			}
		}
		catch (PermissionException e) {
			// Clearing the singleton lets a later getInstance retry loading on a new object.
			TheSingleton = null;
			throw new SerenaException(e.getMessage(), e);
		}
		catch (Exception e) {
			TheSingleton = null;
			throw new SerenaException(e.getMessage(), e);
		}
	}

	public String getValue(String theModule, String theParameter) throws SerenaException {
		
		try {
			load();
		}
		catch (SerenaException e) {
			LogService.getInstance().error("[ModuleParameterConfiguration] Cannot instanciate ModuleParameterConfiguration: " + e.toString(), e);
			throw new SerenaException("ModuleParameterConfiguration cannot be started: check on db if table exists");
		}
		if (theModule == null) {
			theModule = DefaultModule;
		}
		try {
			// An unknown module makes the first get return null, so the second get throws and the
			// catch below reports it. A known module lacking the parameter returns null without an
			// exception.
			return allModulesChache.get(theModule).get(theParameter);
		}
		catch (Exception e) {
			LogService.getInstance().error("[ModuleParameterConfiguration]->getValue could not find parameter " + theParameter + " for module " + theModule + ": " + e.toString());
			throw new SerenaException("[ModuleParameterConfiguration]->getValue could not find parameter " + theParameter + " for module " + theModule);
		}
	}

	/**
	 * Never throws: a load failure or an unknown module returns defaultValue. A known module
	 * without the parameter still returns null rather than the default.
	 */
	public String getValue(String theModule, String theParameter, String defaultValue) {
		
		try {
			load();
		}
		catch (SerenaException e) {
			LogService.getInstance().error("[ModuleParameterConfiguration] Cannot instanciate ModuleParameterConfiguration: " + e.toString(), e);
			return defaultValue;
		}
		if (theModule == null) {
			theModule = DefaultModule;
		}
		try {
			return allModulesChache.get(theModule).get(theParameter);
		}
		catch (Exception e) {
			LogService.getInstance().warn("[ModuleParameterConfiguration]->getValue could not find parameter " + theParameter + " for module " + theModule + "; return default:  " + defaultValue);
			return defaultValue;
		}
	}
	
}
