/*
 * Base for page functions that need the trail of the current CMS node up its parent chain. The
 * node id is cut from the request's p parameter. A fixed XML query, which selects that node's ID,
 * title and menu label and does the same through seven nested levels of parent_node, is filled
 * with the id and run through ApplicationLibrary.getData. Each result is kept in a per-instance
 * map keyed by id, so later calls for the same id don't query again. Subclasses read the trail via
 * retrieveCurrentTrail and can rebuild their own call text with rebuildFunctionCall.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public abstract class OldCmsFunction extends DefaultFunction {
	
	protected static final String CURRENT_ID_PARAM = "currentId";	
	
	/**
	 * Placeholder in TRAIL_QUERY that is replaced by the XML-escaped node id.
	 */
	private static final String ID_PARAM = "@ID@";
	private static final String TRAIL_QUERY =
			"<serena>" +
			"  <session>12</session>" +
			"  <service name=\"get\">" +
			"   <_system_cms_node operation=\"select\" target=\"?\">" +
			"\t   <condition>" +
			"      <ID>" + ID_PARAM + "</ID>" +
			"    </condition>" +
			"    <ID />" +
			"    <title />" +
			"    <present_in_menu_as />" +
			"    <parent_node>" +
			"      <_system_cms_node operation=\"select\" target=\"?\">" +
			"        <ID />" +
			"        <title />" +
			"        <present_in_menu_as />" +
			"        <parent_node>" +
			"          <_system_cms_node operation=\"select\" target=\"?\">" +
			"            <ID />" +
			"            <title />" +
			"            <present_in_menu_as />" +
			"            <parent_node>" +
			"              <_system_cms_node operation=\"select\" target=\"?\">" +
			"                <ID />" +
			"                <title />" +
			"                <present_in_menu_as />" +
			"                <parent_node>" +
			"                  <_system_cms_node operation=\"select\" target=\"?\">" +
			"                    <ID />" +
			"                    <title />" +
			"                    <present_in_menu_as />" +
			"                    <parent_node>" +
			"                      <_system_cms_node operation=\"select\" target=\"?\">" +
			"                        <ID />" +
			"                        <title />" +
			"                        <present_in_menu_as />" +
			"                        <parent_node>" +
			"                          <_system_cms_node operation=\"select\" target=\"?\">" +
			"                            <ID />" +
			"                            <title />" +
			"                            <present_in_menu_as />" +
			"                            <parent_node>" +
			"                              <_system_cms_node operation=\"select\" target=\"?\">" +
			"                                <ID />" +
			"                                <title />" +
			"                                <present_in_menu_as />" +
			"                              </_system_cms_node>" +
			"                            </parent_node>" +
			"                          </_system_cms_node>" +
			"                        </parent_node>" +
			"                      </_system_cms_node>" +
			"                    </parent_node>" +
			"                  </_system_cms_node>" +
			"                </parent_node>" +
			"              </_system_cms_node>" +
			"            </parent_node>" +
			"          </_system_cms_node>" +
			"        </parent_node>" +
			"      </_system_cms_node>" +
			"    </parent_node>" +
			"   </_system_cms_node>" +
			"  </service>" + 
			"</serena>";
	
	/**
	 * Marker in p after which the node id starts.
	 */
	private static final String P_PREFIX = "_system_cms_node/_a_ID/_v_";
	
	/**
	 * Keyed by node id. Entries are never removed, so a trail read once is reused for the life of
	 * this instance.
	 */
	private Map<String, Document> cachedTrails;
	
	public OldCmsFunction(){
		setCachedTrails(new HashMap<String, Document>());
	}
	
	protected Document retrieveCurrentTrail(HttpServletRequest request) throws DataManagerException, DocumentException, PermissionException{
		String currentId = retrieveCurrentId(request);
		Document ret = getCachedTrails().get(currentId);
		// On a cache miss the query runs and its result is stored, so the next call with the same
		// id skips getData.
		if (ret == null){
			ret = retrieveTrailData(currentId, request);
			getCachedTrails().put(currentId, ret);
		}
		return ret;
	}
	
	protected String retrieveCurrentId(HttpServletRequest request){
		String ret = null;
		try{
			String p = request.getParameter("p");
			// Example: p "_system_cms_node/_a_ID/_v_42" gives "42", everything after the marker. A
			// missing p throws inside the try and yields "1".
			int beginIndex = p.indexOf(P_PREFIX) + P_PREFIX.length();
			ret = p.substring(beginIndex);
		}catch (Exception e){
			ret = "1";
		}
		return ret;
	}
	
	protected Document retrieveTrailData(String currentId, HttpServletRequest request) throws DocumentException, DataManagerException, PermissionException{
		
		
		// Escaping stops an id that contains characters such as < or & from breaking the XML
		// before parseText.
		Document query = DocumentHelper.parseText(TRAIL_QUERY.replace(ID_PARAM, StringEscapeUtils.escapeXml(currentId)));
		return ApplicationLibrary.getData(query, request);
	}
	
	/**
	 * Every pair is followed by a comma and a=a always comes last, so the list never ends in a
	 * dangling comma and needs no trimming.
	 */
	protected String rebuildFunctionCall(Map<String, String> params){
		String ret = getPrefix() + "(";
		for(String paramName : params.keySet()){
			ret += paramName + "=" + params.get(paramName) + ",";
		}
		ret += "a=a" + ")" + 
		")@";
		return ret;
	}
	
	

	protected Map<String, Document> getCachedTrails() {
		return cachedTrails;
	}

	private void setCachedTrails(Map<String, Document> cachedTrails) {
		this.cachedTrails = cachedTrails;
	}	

}
