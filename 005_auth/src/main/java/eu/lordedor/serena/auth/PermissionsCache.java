/*
 * Keeps a process-wide, lazily loaded map of permission groups, read from the persistence layer
 * through an XML get request whose detail depends on the current authorization level. The group
 * readers first call checkIfLoaded, which builds fresh containers and runs loadGroups when the map
 * is null or the last load failed. Raising the level, reset and resetCheck drop the map so the
 * next read reloads it. A load error is logged and leaves the map empty rather than partly filled.
 */
package eu.lordedor.serena.auth;

import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.logging.LogService;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PermissionsCache {
	/**
	 * The levels are ordered 1 to 3 and code compares them with < and >=; loadGroups reads class
	 * rights from level 2 up and instance rights only at level 3.
	 */
	public static final int AUTH_LEVEL_IS_DEFAULT_GROUP = 1;
	public static final int AUTH_LEVEL_IS_CLASS = 2;
	public static final int AUTH_LEVEL_IS_INSTANCE = 3;

	/**
	 * Groups keyed by group name; a later group with the same name replaces an earlier one during
	 * a load.
	 */
	private static Hashtable<String, Group> groups = null;
	/**
	 * Names of classes for which some group has instance-level entries, each listed once; filled
	 * only while loading at level 3.
	 */
	private static Vector<String> instanceLevelPermissionClasses = null;
	/**
	 * Starts at the instance level, so the first load reads class and instance rights unless a
	 * setter lowers the level first.
	 */
	private static int AuthLevel = AUTH_LEVEL_IS_INSTANCE;
	private static boolean loadFailed = false;

	/**
	 * A null groups map or a failed previous load means "not loaded", so instanceLevelPermissionClasses is
	 * rebuilt with it. A failed load leaves the cache empty and is retried on the next access.
	 */
	private static synchronized void checkIfLoaded() {
		if (groups == null || loadFailed) {
	            loadFailed = false;
	            groups = new Hashtable<String,Group>();
	            instanceLevelPermissionClasses = new Vector<String>();
	            loadGroups();
		}
	}

	public static synchronized Hashtable<String, Group> getGroups() throws PermissionException {
		checkIfLoaded();
		return groups;
	}

	public static synchronized boolean classHasInstanceLevelPermission(String aClass) {
		checkIfLoaded();
		// At levels 1 and 2 the list stays empty, so this returns false for every class.
		return instanceLevelPermissionClasses.contains(aClass);
	}

	public static synchronized Group getGroup(String groupName) {
		checkIfLoaded();
		// Returns null for an unknown name, and for every name after a failed load, since the map
		// is then empty.
		return groups.get(groupName);
	}

	public static int getAuthLevel() {
		return AuthLevel;
	}
	/**
	 * Lowering the level does not clear the cache, so groups loaded at a higher level stay in use
	 * until a reset.
	 */
	public static synchronized void setAuthLevelIsDefaultGroup() {
		AuthLevel = AUTH_LEVEL_IS_DEFAULT_GROUP;
	}
	public static synchronized void setAuthLevelIsClass() {
		// Only a rise forces a reload: going from 1 to 2 nulls groups so the next read fetches
		// class rights, while going from 3 to 2 keeps the level-3 data.
		if (AuthLevel < AUTH_LEVEL_IS_CLASS) groups = null;
		AuthLevel = AUTH_LEVEL_IS_CLASS;
	}
	public static synchronized void setAuthLevelIsInstance() {
		if (AuthLevel < AUTH_LEVEL_IS_INSTANCE) groups = null;
		AuthLevel = AUTH_LEVEL_IS_INSTANCE;
	}
	
	/**
	 * checkIfLoaded recreates both containers, so nulling them here is enough to force a full
	 * reload.
	 */
	public static synchronized void reset() {
		groups = null;
		instanceLevelPermissionClasses = null;
	}

	private static Document getLoadQuery() {
		String xmlRequest = "";
		// AuthLevel only takes the three constant values through its setters, so one branch always
		// fills xmlRequest.
		switch (AuthLevel) {
		case AUTH_LEVEL_IS_DEFAULT_GROUP:
			xmlRequest="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			"<serena>" + 
			"<service name=\"get\"><_system_group operation=\"select\" target=\"?\" target-levels=\"1\">"+
				"<condition>"+
					"<activation_flag>1</activation_flag>"+
					"<deletion_flag>0</deletion_flag>"+
				"</condition>" +
				"<ID />"+
				"<group_name />"+
				"<group_users />"+
				"<group_description />"+
				"<group_default_permissions />"+
				"<group_profile />"+
			"</_system_group></service>" +
			"</serena>";
			break;

		case AUTH_LEVEL_IS_CLASS:
			xmlRequest="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			"<serena>" + 
			"<service name=\"get\"><_system_group operation=\"select\" target=\"?\" target-levels=\"2\">"+
				"<ID />"+
				"<group_class_auth />"+
				"<group_name />"+
				"<group_users />"+
				"<group_description />"+
				"<group_default_permissions />"+
				"<group_profile />"+
			"</_system_group>" + 
			"<auth><activation_flag>1</activation_flag><deletion_flag>0</deletion_flag></auth>"+
			"</service></serena>";
			break;

		case AUTH_LEVEL_IS_INSTANCE:
			xmlRequest="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			"<serena>" + 
			"<service name=\"get\"><_system_group operation=\"select\" target=\"*\" target-levels=\"2\">"+
			"</_system_group><auth><activation_flag>1</activation_flag><deletion_flag>0</deletion_flag></auth>"+
			"</service></serena>";
			break;

		}
		Document ret = null;
		try {
			ret = DocumentHelper.parseText(xmlRequest);
		} catch (DocumentException e) {
		}
		return ret;
	}

	/**
	 * Load group properties in memory
	 */
	@SuppressWarnings("unchecked")
	private static void loadGroups()  {
		try {
			Document xmlRequest = getLoadQuery(); 
			DataManagerHome pHome = PersistenceContainer4Auth.getPersistence();
			Document xmlResponse = pHome.get(xmlRequest);
			// Slots the result helper can write messages into; only the first goes into the error
			// text.
			String[] messages = {"",""};
			int res = ConstantsXSerena.getXserenaRequestResult(xmlResponse,messages,"_system_group");
			// A zero result is thrown as PermissionException, which the catch below handles like
			// any other load error.
			if (res == 0) throw new PermissionException("PROBLEMA DI CONFIGURAZIONE DEL SISTEMA - impossibile accedere al db: " + messages[0]);
			Element service = XSerenaLibrary.selectServiceElement(xmlResponse);
			Collection<Element> xmlGroups = service.elements("_system_group");
			for (Element anXmlGroup : xmlGroups) {
				Group javaGroup = new Group();
				// ID and name are read unconditionally; description, default permissions and
				// direct publishing are set only when their elements are present.
				javaGroup.setID(anXmlGroup.elementText("ID"));
				javaGroup.setName(anXmlGroup.elementText("group_name"));
				if (anXmlGroup.element("group_description") != null) {
					javaGroup.setDescription(anXmlGroup.elementText("group_description"));
				}
				if (anXmlGroup.element("group_default_permissions") != null) {
					javaGroup.setDefault_permissions(anXmlGroup.elementText("group_default_permissions"));
				}
				if (anXmlGroup.element("group_direct_publishing") != null) {
					javaGroup.setDirect_publishing(new Boolean(anXmlGroup.elementText("group_direct_publishing")));
				}
				// Empty containers are set before filling, so every group has non-null users and
				// rights maps even at level 1.
				javaGroup.setUsers(new Vector<String>()); 
				javaGroup.setClassAuth(new Hashtable<String, String>()); 
				javaGroup.setInstanceAuth(new Hashtable<String, Hashtable<String, String>>());
				if (AuthLevel >= AUTH_LEVEL_IS_CLASS) {
					// A group lacking this element throws a NullPointerException, which ends the
					// loop. The cache is then emptied and reloaded on the next access.
					Collection<Element> xmlClassAuths = anXmlGroup.element("group_class_auth").elements("_system_class_auth");
					for (Element anXmlClassAuth : xmlClassAuths) {
						// Hashtable rejects null keys and values, so an entry lacking sca_class or
						// sca_permissions throws here and fails the whole load; a repeated class
						// keeps the last permissions.
						javaGroup.getClassAuth().put(anXmlClassAuth.elementText("sca_class"), anXmlClassAuth.elementText("sca_permissions"));
					}
				}
				if (AuthLevel >= AUTH_LEVEL_IS_INSTANCE) {
					Collection<Element> xmlInstanceAuths = anXmlGroup.element("group_instance_auth").elements("_system_instance_auth");
					for (Element anXmlInstanceAuth : xmlInstanceAuths) {
						String thisClass = anXmlInstanceAuth.elementText("sia_class");
						// The first entry for a class creates its inner map and records the class
						// once in the shared list; later entries reuse it. For example, two
						// entries for class A with instances 1 and 2 give A -> {1, 2}.
						if (!javaGroup.getInstanceAuth().containsKey(thisClass)) {
							if (!instanceLevelPermissionClasses.contains(thisClass))
								                                instanceLevelPermissionClasses.add(thisClass);
							javaGroup.getInstanceAuth().put(thisClass, new Hashtable<String, String>());
						}
						javaGroup.getInstanceAuth().get(thisClass).put(anXmlInstanceAuth.elementText("sia_instance"), anXmlInstanceAuth.elementText("sia_permissions"));
												}
				}
				// group_users is required at every level; only each user's ID is kept.
				Collection<Element> xmlUsers = anXmlGroup.element("group_users").elements("_system_user");
				for (Element anXmlUser : xmlUsers) {
					javaGroup.getUsers().add(anXmlUser.elementText("ID"));
				}
				groups.put(javaGroup.getName(), javaGroup);
			}
		} catch (Exception e) {
			LogService.getInstance().error("[PermissionCache]Problemi nella configurazione del permission cache",e);
			// Clearing both containers means readers never see a partly loaded set of groups.
			groups.clear();
			instanceLevelPermissionClasses.clear();
			loadFailed = true;
		}

	}

	public static void resetCheck(String aClass) {
	    // Updates to any of these system classes can change groups, users or rights, so this cache
	    // and ColleaguesCache are both dropped; null or any other class leaves them as they are.
	    if (aClass != null && (aClass.equals("_system_group") 
	    		|| aClass.equals("_system_user") 
	    		|| aClass.equals("_system_class_auth") 
	    		|| aClass.equals("_system_instance_auth")
	    		|| aClass.equals("_system_module_admin"))) {
			reset();
			ColleaguesCache.reset();
			LogService.getInstance().debug("[PermissionCache] is resetting due to an update to "+aClass);
	    }
	}
}
