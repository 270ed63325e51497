/*
 * Maps profile name to action name to a granted flag for one slot, built from the profile elements
 * under a slot in permissions.xml.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class SlotPermissions {
	/**
	 * Only this exact text, after trimming, grants an action; "true", "0" or an empty element deny
	 * it.
	 */
	private final static String TRUE_VALUE = "1";
	
	private Map<String, Map<String,Boolean>> permissions = new HashMap<String, Map<String, Boolean>>();

	protected SlotPermissions(List<Element> profileElements) {
		for (Iterator<Element> iterator = profileElements.iterator(); iterator.hasNext();) {
			Element profileElement = iterator.next();
			String profileName = profileElement.getName();
			List<Element> actionElements = profileElement.elements();
			addProfilePermission(profileName, actionElements);
		}
	}

	private void addProfilePermission(String profile, List<Element> actionElements) {
		Map<String, Boolean> actionPermissions = new HashMap<String, Boolean>();
		for (Iterator<Element> iterator = actionElements.iterator(); iterator.hasNext();) {
			Element actionElement = iterator.next();
			String actionName = actionElement.getName();
			Boolean actionPermission = getActionPermission(actionElement);
			actionPermissions.put(actionName, actionPermission);
		}
		// A repeated profile element replaces the earlier actions entirely.
		permissions.put(profile, actionPermissions);
	}


	/**
	 * An unknown profile or unknown action both return false, so anything not listed is denied.
	 */
	protected boolean isAllowed(String profile, String action) {
		Map<String, Boolean> actionPermissions = permissions.get(profile);
		if (actionPermissions == null) {
			return false;
		}
		return Boolean.TRUE.equals(actionPermissions.get(action));
	}


	private boolean getActionPermission(Element actionElement) {
		boolean permission = false;

		if (actionElement != null) {
			String xmlContent = actionElement.getTextTrim();

			if (xmlContent.equals(TRUE_VALUE)) {
				permission = true;
			}
		}
		return permission;
	}
}
