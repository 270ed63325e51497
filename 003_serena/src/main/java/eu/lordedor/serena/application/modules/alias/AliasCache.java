/*
 * Resolves an alias name to a target address and keeps the results in a process-wide singleton
 * map. A lookup first queries the system alias records for a matching alias and takes its address.
 * If no record matches, it queries CMS nodes whose title equals the alias and builds an
 * object-detail query string from the node ID. Only found addresses are cached, so an alias that
 * matches nothing is queried again on every request. Access to the map is synchronized on the
 * instance, and reset empties it.
 */
package eu.lordedor.serena.application.modules.alias;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Classe Cache utilizzata dall'alias module per il salvataggio degli alias
 */
public class AliasCache {
	/**
	 * Keys are lower-cased aliases; values are either sal_address values or query strings built
	 * from NODE_QUERY_STRING.
	 */
	private HashMap<String, String> cache = null;
	private static AliasCache theInstance = null;
	
	private final static String ALIAS_QUERY_SKELETON = 
		"<_system_alias operation=\"select\">" + 
		"\t<sal_alias />" + 
		"\t<sal_address />" + 
		"\t<condition>" + 
		"\t\t<sal_alias>@ALIAS@</sal_alias>" + 
		"\t</condition>" + 
		"</_system_alias>";
	
	private final static String NODE_QUERY_SKELETON=
		"<_system_cms_node operation=\"select\">" +
		"\t<ID />" +
		"\t<condition>" +
		"\t\t<title>@ALIAS@</title>" +
		"\t</condition>" +
		"</_system_cms_node>";
	
	/**
	 * The node ID is appended directly: ID "42" gives
	 * "?q=object/detail&p=_system_cms_node/_a_ID/_v_42".
	 */
	private final static String NODE_QUERY_STRING = "?q=object/detail&p=_system_cms_node/_a_ID/_v_";
	
	private AliasCache() {
		this.cache = new HashMap<String, String>();
	}
	
	
	public static synchronized AliasCache getInstance() {
		if (theInstance == null) {
			theInstance = new AliasCache();
		}
		
		return theInstance;
	}
	
	public String resolveAlias(HttpServletRequest request, String alias) {
		if (alias.isEmpty())
			return null;
		
		alias = alias.toLowerCase(); //Alias sono case-insensitive
		String ret;
		// The lock covers only the map read, so queries run outside it and two threads missing the
		// same alias may both query and both store the result.
		synchronized (this) {
			ret = cache.get(alias);
		}
			
		if (ret == null) {
			Document query;
			Document result;						
			try {
				query = buildQuery(ALIAS_QUERY_SKELETON, alias);
				result = ApplicationLibrary.getData(query, request);
				// A non-zero result dimension is taken to mean at least one match; only the first
				// data class is read.
				if (XSerenaLibrary.selectResultDimension(result) != 0) {				
					Element system_alias = XSerenaLibrary.selectFirstDataClass(result);
					ret = system_alias.elementText("sal_address");
					// A matching alias row without sal_address leaves ret null and caches nothing,
					// and the node lookup is not tried in that case.
					if (ret != null) {
						synchronized (this) {
							cache.put(alias, ret);
						}
					}
				}
				else {
					// Reached only when no alias row matched; the alias is now compared against
					// node titles.
					query = buildQuery(NODE_QUERY_SKELETON, alias);
					result = ApplicationLibrary.getData(query, request);	
					if (XSerenaLibrary.selectResultDimension(result) != 0) {
						Element system_cms_node = XSerenaLibrary.selectFirstDataClass(result);
						String id = system_cms_node.elementText("ID");
						
						if (id != null) {
							ret = AliasCache.NODE_QUERY_STRING + id;
							synchronized (this) {
								cache.put(alias, ret);
							}
						}
					}
				}
			} 
			catch (DocumentException e) {
				LogService.getInstance().error("[AliasCache] Error parsing document for alias: " + alias, e);
				// On either failure the method returns null and caches nothing, so the next
				// request queries again.
				return null;
			}
			catch (DataManagerException e) {
				LogService.getInstance().error("[AliasCache] Error retrieving data for alias: " + alias, e);
				return null;
			}
		} 
		return ret;
	}
	
	private Document buildQuery(String skeleton, String alias) throws DocumentException {		
		// The alias comes from the request: escape it so it stays plain text inside the query
		String safeAlias = alias.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String query_string = skeleton.replace("@ALIAS@", safeAlias);		
		Document query = XSerenaLibrary.createXQuery("get", "select");
		Element service = XSerenaLibrary.selectServiceElement(query);
		// The parsed skeleton root is added under the service element of a get/select query.
		service.add(DocumentHelper.parseText(query_string).getRootElement());
		return query;
	}
	
	public synchronized void reset() {
		cache.clear();
		cache = new HashMap<String, String>();
	}

}
