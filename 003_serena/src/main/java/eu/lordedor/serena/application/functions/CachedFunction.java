package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This this class permit to save in a cache the
 * output of function
 *
 */
public abstract class CachedFunction extends DefaultFunction {
	/**
	 * One map per instance, shared by all sessions. Entries are only dropped when fme=1 replaces
	 * the whole map.
	 */
	private Map<String, String> cache;
	/**
	 * By default tring to load function's result from 
	 * the cache. If delete of the cache is forced the value
	 * of the next parameter must be true
	 */
	private final String FORCE_RELOAD_PARAMETER = "reload";
	private final String FORCE_RELOAD_DEFAULT = "false";
	private final String FORCE_RELOAD_TRUE = "true";
	
	@Override
	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		//reset the cache when the environment parameters have been reloaded
		String metaEnvReloaded = request.getParameter("fme");
		// fme=1 empties the cache for every session, not just the caller's.
		if(metaEnvReloaded != null && metaEnvReloaded.equals("1")){
			setCache(new HashMap<String, String>());
		}
		
		String ret = null;
		String cacheId = createCacheId(request, params);
		
		boolean forceReload = false;
		String reload = retrieveParam(params, FORCE_RELOAD_PARAMETER, FORCE_RELOAD_DEFAULT);
		if(reload.equals(FORCE_RELOAD_TRUE)){
			forceReload = true;
		}
		
		// A forced reload skips the lookup, but the fresh result below still overwrites the stored
		// one.
		if(isCacheEnabled() && (!forceReload)) {
			//try to load function result from the cache, only if it is enabled (by default)
			ret = getCache().get(cacheId);
		}		
		// A null result is stored but reads back as a miss, so it is recomputed on every call.
		if(ret == null) {
			//if there aren't saved results for the function
			ret = doNotCachedMethod(request, params);
			getCache().put(cacheId, ret);
		}
		
		return ret;
	}
	
	/**
	 * Key is session id, then user id if logged in, then each parameter value plus "_". Names are
	 * not included and order follows the map; e.g. "S1", user 7, values a,b gives "S17a_b_".
	 */
	private String createCacheId(HttpServletRequest request, Map<String, String> params) {
		//store the value of the cache taking into account the sessionId and the request parameters
		String ret = request.getSession().getId();
		
		//the logged user is part of the cache key
		User u = (User)request.getSession().getAttribute("user");
		if(u != null){
			ret += u.getId();
		}
		
		for(String paramValue: params.values()) {
			ret += paramValue + "_";	
		}
		
		return ret;
	}
	
	protected abstract String doNotCachedMethod(HttpServletRequest request, Map<String, String> params)throws SerenaException;

	private Map<String, String> getCache() {
		if(cache == null) {
			setCache(new HashMap<String, String>());
		}
		
		return cache;
	}

	private void setCache(Map<String, String> cache) {
		this.cache = cache;
	}
	
	private boolean isCacheEnabled() {
		try {
			//CACHE_ENABLED is equal to 0 disable the cache
			String cache = ApplicationConfiguration.GetInstance().getParametro("@FUNCTION@_CACHE_ENABLED".replace("@FUNCTION@", getFunctionName()));
			// Only "0" disables the cache; a SerenaException from the lookup leaves it enabled.
			if(cache.equals("0")) {
				return false;
			}
		} catch (SerenaException e) {}
		
		return true;
	}
}
