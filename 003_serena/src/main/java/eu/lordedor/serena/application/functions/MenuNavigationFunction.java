package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Serena function to navigate a menu structure. It takes the ID of the current item as the
 * <code>currentId</code> parameter, and a navigation direction as the <code>direction</code>
 * parameter.<br>
 * Navigation directions can be backward/forward (to navigate in a linear order) and upward (to
 * climb the menu hierarchy to reach the upper levels).<br>
 * The function gives back the url of the target item. If an error occurs, an empty string is
 * returned.
 *
 *
 */
public class MenuNavigationFunction extends CachedFunction {

	// Nome dela funzione
	private static final String FUNCTION_NAME = "FUN_NAVMENU";
	// Parametri di questa funzione
	private static final String CURRENT_ID_PARAM = "currentId";
	private static final String DIRECTION_PARAM = "direction";

	private static final String ABOVE = "upward";
	private static final String FORWARD = "forward";
	private static final String BACKWARD = "backward";

	/**
	 * Both queries below nest this many levels. Items deeper than that are neither found as root
	 * nor linearized.
	 */
	private final int MAX_DEPTH = 10; // maximum depth of the menu

	/**
	 * Simple structure to store a linearized (with a Depth First Search) tree.
	 * It provides method to obtain the previous/next element and the parent of
	 * an element.
	 *
	 */
	private class LinearizedElementTree {

		/**
		 * Holds the elements in DFS order, and idPosMap maps each ID text to its index here. With
		 * duplicate IDs the later position wins.
		 */
		private Element[] hrefArray;

		private HashMap<String, Integer> idPosMap;

		public LinearizedElementTree(Collection<Element> orderedElements) {
			this.hrefArray = new Element[orderedElements.size()];
			this.idPosMap = new HashMap<String, Integer>();
			int i = 0;
			for (Element el : orderedElements) {
				this.hrefArray[i] = el;
				this.idPosMap.put(el.elementText("ID"), i);
				i++;
			}
		}

		public boolean hasElement(String id) {
			if (this.idPosMap.get(id) != null)
				return true;
			else
				return false;
		}

		public String getForward(String id) {
			Integer pos = this.idPosMap.get(id);
			if (pos != null) {
				// The last element has no successor, so "" is returned.
				if (hrefArray.length > pos + 1) {
					return ConstantsBaseLibrary.getCorrectUrl(hrefArray[pos + 1].elementText("smi_href"));
				} else
					return "";
			} else
				return "";
		}

		public String getBackward(String id) {
			Integer pos = this.idPosMap.get(id);
			// The first element, or an unknown id, has no predecessor and gives "".
			if (pos != null && pos > 0) {
				return ConstantsBaseLibrary.getCorrectUrl(hrefArray[pos - 1].elementText("smi_href"));
			} else
				return "";
		}

		public String getAbove(String id) {
			Integer pos = this.idPosMap.get(id);
			if (pos != null) {
				// Two steps are needed because items sit inside smi_children: item, then
				// smi_children, then the parent item.
				Element above = hrefArray[pos].getParent();
				if (above != null)
					above = above.getParent();
				if (above != null)
					return ConstantsBaseLibrary.getCorrectUrl(above.elementText("smi_href"));
			}
			return "";
		}

	}

	@Override
	public String doNotCachedMethod(HttpServletRequest request, Map<String, String> params)
			throws SerenaException {
		// Prima recupero il struttura dati che può contenere una HashMap with root_id
		// for each current_id and a HashMap with the LinearizedElementTree for each
		// root_id
		HashMap<String, String> cachedRootIds = (HashMap<String, String>) request
				.getSession().getAttribute("MENU_NAVIGATION_FUNCION_CACHED_ROOT_ID");
		// fme=1 discards both session caches, forcing the root and the tree to be queried again.
		String metaEnvReloaded = request.getParameter("fme");
		if (cachedRootIds == null || (metaEnvReloaded != null && metaEnvReloaded.equals("1"))) {
			cachedRootIds = new HashMap<String, String>();
			request.getSession().setAttribute("MENU_NAVIGATION_FUNCION_CACHED_ROOT_ID",
					cachedRootIds);
		}

		HashMap<String, LinearizedElementTree> cachedLinerizedTrees = (HashMap<String, LinearizedElementTree>) request
				.getSession().getAttribute(
						"MENU_NAVIGATION_FUNCION_CACHED_LINEARIZED_TREES");
		if (cachedLinerizedTrees == null || (metaEnvReloaded != null && metaEnvReloaded.equals("1"))) {
			cachedLinerizedTrees = new HashMap<String, LinearizedElementTree>();
			request.getSession().setAttribute(
					"MENU_NAVIGATION_FUNCION_CACHED_LINEARIZED_TREES",
					cachedLinerizedTrees);
		}

		// Inizio la funzione vera e propria
		String ret = "";
		// A missing currentId or direction is logged and gives an empty string.
		String currentId = retrieveParam(params, CURRENT_ID_PARAM, null);
		if (currentId == null) {
			LogService.getInstance().warn("FUN_NAVMENU called without currentId parameter.");
			return "";
		}
		String direction = retrieveParam(params, DIRECTION_PARAM, null);
		if (direction == null) {
			LogService.getInstance().warn("FUN_NAVMENU called without direction parameter.");
			return "";
		}

		// Roots are cached per currentId for the whole session.
		String root_id = cachedRootIds.get(currentId); // reload the cached root of
														// the tree (if available)
		if (root_id == null) {// current root is not available. retrieve it and cache it
			try {
				String root_query = "<serena>"
						+ "\t<service name=\"GET\">" + "\t\t<_system_menu_item operation=\"select\" target=\"?\" target-level=\"1\">"
						+ "\t\t\t<condition>" + "\t\t\t\t<ID>@ID@</ID>" + "\t\t\t</condition>"
						+ "\t\t\t<smi_parent>@REPETITA@</smi_parent>" + "\t\t\t<ID/>" + "\t\t</_system_menu_item>"
						+ "\t</service></serena>";
				final String ROOT_REPETITA = "<_system_menu_item operation=\"select\" target=\"?\" target-level=\"1\">"
						+ "\t<smi_parent>@REPETITA@</smi_parent>" + "\t<ID/></_system_menu_item>";
				// Each replace swaps the single placeholder for a level that carries a new one. So
				// 10 rounds give 11 nested items in total, and the last placeholder is removed
				// below.
				for (int i = 0; i < MAX_DEPTH; i++)
					root_query = root_query.replace("@REPETITA@", ROOT_REPETITA);
				root_query = root_query.replace("@REPETITA@", "");
				// Escaped before parsing, so an id containing < or & cannot break the query XML.
				root_query = root_query.replace("@ID@", escapeXmlText(currentId));
				Document query = DocumentHelper.parseText(root_query);
				Document data = ApplicationLibrary.getData(query, request);
				Element el = XSerenaLibrary.selectFirstDataClass(data);
				if (el == null)
					return "";
				// This walks to the outermost fetched ancestor. If the chain is longer than the
				// query depth, the highest fetched item serves as root.
				while (el.selectSingleNode("./smi_parent/_system_menu_item") != null) {
					el = (Element)el.selectSingleNode("./smi_parent/_system_menu_item");
				}
				root_id = el.elementText("ID");
				cachedRootIds.put(currentId, root_id);
				request.getSession().setAttribute("MENU_NAVIGATION_FUNCION_CACHED_ROOT_ID",
						cachedRootIds); //cache the root
			} catch (DocumentException e) {
				LogService.getInstance().error(e.getMessage());
				return "";
			} catch (PermissionException e) {
				LogService.getInstance().error(e.getMessage());
				return "";
			}
		}
		
		LinearizedElementTree let = cachedLinerizedTrees.get(root_id);
		// now get the cached linearized tree for the obtained root_id
		if (let == null) {//the cached tree for the current root is not available. Retrieve it and cache it
			try {
				// The Stack is used only as an ordered list; push order is the navigation order.
				Stack<Element> orderedTree = new Stack<Element>();
				String dfs_query = "<serena>" + "\t<service name=\"GET\">"
						+ "\t\t<_system_menu_item operation=\"select\" target=\"?\" target-level=\"1\">"
						+ "\t\t\t<condition>" + "\t\t\t\t<ID>@ID@</ID>" + "\t\t\t</condition>"
						+ "\t\t\t<smi_href/>" + "\t\t\t<ID/>"
						+ "\t\t\t<smi_children>@REPETITA@</smi_children>"
						+ "\t\t</_system_menu_item>" + "\t</service></serena>";
				final String DFS_REPETITA = "<_system_menu_item operation=\"select\" target=\"?\" target-level=\"1\">"
						+ "\t<smi_href/>" + "\t<smi_children>@REPETITA@</smi_children>"
						+ "\t<ID/></_system_menu_item>";
				for (int i = 0; i < MAX_DEPTH; i++)
					dfs_query = dfs_query.replace("@REPETITA@", DFS_REPETITA);
				dfs_query = dfs_query.replace("@REPETITA@", "");
				dfs_query = dfs_query.replace("@ID@", escapeXmlText(root_id));
				Document query = DocumentHelper.parseText(dfs_query);
				Document data = ApplicationLibrary.getData(query, request);
				Element root = XSerenaLibrary.selectFirstDataClass(data);
				recursiveLinearizeTree(root, orderedTree);
				let = new LinearizedElementTree(orderedTree);
				cachedLinerizedTrees.put(root_id, let);
				request.getSession().setAttribute(
						"MENU_NAVIGATION_FUNCION_CACHED_LINEARIZED_TREES",
						cachedLinerizedTrees); //cache the tree
			} catch (DocumentException e) {
				LogService.getInstance().error(e.getMessage());
				return "";
			} catch (PermissionException e) {
				LogService.getInstance().error(e.getMessage());
				return "";
			}
		}
		
		// Any direction other than upward, forward or backward is logged and gives "".
		if (direction.equals(ABOVE)) {// retrieve the parent using the LinearizedElementTree structire
			ret = let.getAbove(currentId);
		} else if (direction.equals(FORWARD)) {// retrieve the next item using the LinearizedElementTree structire
			ret = let.getForward(currentId);
		} else if (direction.equals(BACKWARD)) {// retrieve the previous item using the LinearizedElementTree structire
			ret = let.getBackward(currentId);
		} else {
			LogService.getInstance().warn("FUN_NAVMENU called with unknown direction parameter: " + direction);
			return "";
		}
		return ret;
	}

	/**
	 * Escapes the XML markup characters of a value inserted as element text in a query.
	 */
	private static String escapeXmlText(String value) {
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again. For example "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Recursively linearizes a hierarchical tree, according to a Depth First
	 * Search.
	 * 
	 * @param currentElement
	 *            the starting/current element
	 * @param stack
	 *            the collector where to insert the ordered elements
	 */
	private void recursiveLinearizeTree(Element currentElement, Stack<Element> stack) {
		// Preorder: a parent comes before its children, which keep document order. For example A
		// with children B (child C) and D gives A, B, C, D, so forward from C is D.
		stack.push(currentElement);
		for (Element el : (List<Element>)(List) currentElement
				.selectNodes("./smi_children/_system_menu_item"))
			recursiveLinearizeTree(el, stack);
	}

	@Override
	protected String getFunctionName() {
		return FUNCTION_NAME;
	}
}
