/*
 * Answers a tooltip request by looking up text keyed on module, method, identifier and an optional
 * class. Every record of the system tooltip data class is read from persistence into a static map
 * that all instances share. getTooltipCache loads that map lazily on first use, and reset drops it
 * so the next request reloads it. A lookup tries the key with the class first, then without it,
 * and returns an empty string when neither matches.
 */
package eu.lordedor.serena.application.modules.ajax;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Tooltip method.
 *
 * This method is used to retrieve the tooltip text that is related to some specific context...
 *
 */

public class TooltipMethod extends DefaultMethod {
	private static final long serialVersionUID = 6861167285792563175L;

	private static final String METHOD_NAME= "tooltip";

	private static final String MODULE_PARAM = "module";
	private static final String METHOD_PARAM = "method";
	private static final String CLS_PARAM = "cls";
	private static final String IDENTIFIER_PARAM = "identifier";

	private static final String SYSTEM_TOOLTIP_CLASS = "_system_tooltip";
	private static final String SYSTEM_TOOLTIP_ATTRIBUTE_MODULE = "stt_module";
	private static final String SYSTEM_TOOLTIP_ATTRIBUTE_METHOD = "stt_method";
	private static final String SYSTEM_TOOLTIP_ATTRIBUTE_CLASS = "stt_class";
	private static final String SYSTEM_TOOLTIP_ATTRIBUTE_IDENTIFIER = "stt_identifier";
	private static final String SYSTEM_TOOLTIP_ATTRIBUTE_DESCRIPTION = "stt_description";

	/**
	 * Volatile, so a map published by loadCache or cleared by reset is seen by other request
	 * threads. Two first requests running at once may both load it, and the later assignment
	 * replaces the earlier one.
	 */
	private static volatile Map<String,String> tooltips = null;

	private DataManagerHome persistence;

	public TooltipMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
		// Taken once at construction; loadCache sends its select query straight to this
		// persistence object.
		this.persistence = Index.getPersistence().getRealPersistence();
	}

	/**
	 * Inzializzazione della mappa in cui sono contenuti i tootltip
	 */
	private void loadCache() {
		LogService.getInstance().debug("[Tooltip Method] Inizializzazione tooltip...");
		// The map is filled locally and assigned to tooltips only once complete, so readers never
		// see a half-built map. On DataManagerException tooltips stays null and the next request
		// tries again.
		Map<String,String> loaded = new HashMap<String,String>();
		Document query = XSerenaLibrary.createSelectQuery(SYSTEM_TOOLTIP_CLASS);
		// Target
		XSerenaLibrary.addTarget(XSerenaLibrary.selectFirstDataClass(query), "*");
		try {
			Document result = this.persistence.get(query);
			@SuppressWarnings("unchecked")
			List<Element> tips = (List) result.selectNodes(".//" + SYSTEM_TOOLTIP_CLASS);
			for(Element tooltip: tips) {
				// Uses the same buildkey as the lookup, so a record with an empty or missing class
				// gets the three-part key, e.g. module "m", method "x", identifier "i" gives
				// "m/x/i".
				String key = this.buildkey(
					tooltip.elementText(SYSTEM_TOOLTIP_ATTRIBUTE_MODULE),
					tooltip.elementText(SYSTEM_TOOLTIP_ATTRIBUTE_METHOD),
					tooltip.elementText(SYSTEM_TOOLTIP_ATTRIBUTE_IDENTIFIER),
					tooltip.elementText(SYSTEM_TOOLTIP_ATTRIBUTE_CLASS)
				);
				// When two records produce the same key, the later one overwrites the earlier.
				loaded.put(key, tooltip.elementText(SYSTEM_TOOLTIP_ATTRIBUTE_DESCRIPTION));
			}
			tooltips = loaded;
		} catch (DataManagerException e) {
			LogService.getInstance().error("[Tooltip Method] Errore in fase di inizializzazione", e);
		}
	}

	/**
	 * Reads the volatile field once into a local so the null check and the return use the same map
	 * even if reset runs meanwhile. If loading failed it returns an empty map, so every lookup
	 * misses and the caller gets "".
	 */
	private Map<String,String> getTooltipCache() {
		Map<String,String> cache = tooltips;
		if(cache == null) {
			this.loadCache();
			cache = tooltips;
		}
		if(cache == null) {
			return new HashMap<String,String>();
		}
		return cache;
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	/**
	 * Used to reset the tooltip cache
	 */
	public static void reset() {
		LogService.getInstance().debug("[Tooltip Method] RESETTING tooltip...");
		// The next getTooltipCache call sees null and reloads every record from persistence.
		tooltips = null;
	}

	/**
	 * Module, method and identifier go through getMethodParameter and cls through the optional
	 * variant. The returned string is the tooltip text itself, or "" when nothing matches.
	 */
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		String module = this.getMethodParameter(request, MODULE_PARAM);
		String method = this.getMethodParameter(request, METHOD_PARAM);
		String identifier = this.getMethodParameter(request, IDENTIFIER_PARAM);
		String cls = this.getMethodOptionalParameter(request, CLS_PARAM);
		return this.getTooltip(module, method, identifier, cls);
	}

	/**
	 * With module "m", method "x", identifier "i" and cls "c" it tries "m/x/i/c" and then "m/x/i".
	 * When cls is null or empty both lookups use the same key.
	 */
	private String getTooltip(String module, String method, String identifier, String cls) {
		// Get tooltip via class, module, method and identifier
		String ret = this.getTooltipCache().get(this.buildkey(module, method, identifier, cls));
		if(ret != null) {
			return ret;
		}
		// Get tooltip via module, method and identifier
		ret = this.getTooltipCache().get(this.buildkey(module, method, identifier, null));
		if(ret != null) {
			return ret;
		}

		return "";
	}

	/**
	 * Joins the parts with slashes; string concatenation turns a null part into "null". The class
	 * is appended only when non-empty, so "m","x","i","" gives "m/x/i".
	 */
	private String buildkey(String module, String method, String identifier, String cls) {
		String ret = module + "/" + method + "/" + identifier;
		if(cls != null && !cls.equals("")) {
			ret += "/" + cls;
		}
		return ret;
	}

}
