/*
 * Holds the permissions of one entity from permissions.xml as a map from slot name to
 * SlotPermissions. Each child of the entity element becomes one slot, and a repeated slot name
 * keeps the last one.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;

public class InstancePermissions {
	private Map<String, SlotPermissions> permissions;
	
	public InstancePermissions(List<Element> slotElements) {
		setPermissions(new HashMap<String, SlotPermissions>());
		for (Iterator<Element> iterator = slotElements.iterator(); iterator.hasNext();) {
			Element slotElement = iterator.next();
			String slotName = slotElement.getName();
			List<Element> profileElements = slotElement.elements();
			SlotPermissions permissions = new SlotPermissions(profileElements);
			getPermissions().put(slotName, permissions);
		}
	}

	/**
	 * An unknown slot makes get return null and the call throw NullPointerException, which
	 * ProfilePermissionsCoordinator.isAllowed turns into InexistentPermissionException.
	 */
	protected boolean isAllowed(String slot, String profile, String action) {
		return getPermissions().get(slot).isAllowed(profile, action);
	}

	/**
	 * Goes through a HashMap, so the order of the returned slot names is unspecified.
	 */
	public List<String> getAllowedSlots(String profile, String action) {
		List<String> allowedSlots = new Vector<String>();
		for (Iterator<String> iterator = getPermissions().keySet().iterator(); iterator.hasNext();) {
			String slotName = (String) iterator.next();
			if(getPermissions().get(slotName).isAllowed(profile, action)){
				allowedSlots.add(slotName);
			}
		}
		return allowedSlots;
	}

	private Map<String, SlotPermissions> getPermissions() {
		return permissions;
	}

	private void setPermissions(Map<String, SlotPermissions> permissions) {
		this.permissions = permissions;
	}
}
