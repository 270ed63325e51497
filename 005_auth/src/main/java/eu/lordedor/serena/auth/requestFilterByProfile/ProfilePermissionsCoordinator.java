/*
 * Loads conf/system/permissions.xml once into a singleton and answers permission questions for the
 * request filter. The expected layout is serena, then permissions, then one element per entity,
 * one per slot, one per profile and one per action, whose text "1" grants the action. For example,
 * with customer/name/admin/get holding 1, isAllowed("customer","name","admin","get") returns true.
 * init must be called before getInstance, which returns null until then, and calling init again
 * reloads the file into a new instance.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ProfilePermissionsCoordinator {
	/**
	 * Built from ConstantsBaseLibrary.realpath when the class loads, so realpath must already be
	 * set by then.
	 */
	private final static String PERMISSIONS_FILE = ConstantsBaseLibrary.realpath + "/conf/system/permissions.xml";
	private final static String PERMISSIONS_TAG = "permissions";
	private static ProfilePermissionsCoordinator instance;
	private Map<String,InstancePermissions> permissions;

	private ProfilePermissionsCoordinator() throws DocumentException {
		permissions = new HashMap<String, InstancePermissions>();
		setUpPermissions();
	}

	public static void init() throws DocumentException {
		instance = new ProfilePermissionsCoordinator();
	}

	protected static ProfilePermissionsCoordinator getInstance() {
		return instance;
	}
	
	private void setUpPermissions() throws DocumentException {
		SAXReader reader = new SAXReader();
		Document doc = null;
		try {
			doc = reader.read( new File(PERMISSIONS_FILE) );
		} catch (DocumentException ex) {
			LogService.getInstance().error("Non trovato o malformato file permissions: "+PERMISSIONS_FILE, ex);
			// The error is logged and then rethrown, so init fails and no instance is set.
			throw ex;
		}			
		Element root = doc.getRootElement();
		
		// Checked before reading any entities, so a file with the wrong root loads no permissions
		// at all.
		if((root == null) || !(root.getName().equals("serena")))
			throw new WrongSerenaRootTagException();
		
		Element permissionsElement = root.element(PERMISSIONS_TAG);
		
		if(permissionsElement == null)
			throw new WrongPermissionsTagException();
		List<Element> entityElements = permissionsElement.elements();
		for (Iterator<Element> iterator = entityElements.iterator(); iterator.hasNext();) {
			Element entityElement = iterator.next();
			addEntityPermissions(entityElement);
		}
	}

	/**
	 * An unknown entity or slot raises NullPointerException inside the chain, which is reported as
	 * InexistentPermissionException; callers treat that as denied.
	 */
	protected boolean isAllowed(String instance, String slot,String profile, String action) throws InexistentPermissionException {
		try {
			return getPermissions().get(instance).isAllowed(slot,profile, action);
		}catch(NullPointerException e){
			throw new InexistentPermissionException();
		}
	}

	private void addEntityPermissions(Element entityElement) {
		String entityName = entityElement.getName();
		List<Element> slotElements = entityElement.elements();
		InstancePermissions permissions = new InstancePermissions(slotElements);
		// A repeated entity name replaces the earlier entry.
		getPermissions().put(entityName, permissions);
	}

	public Map<String,InstancePermissions> getPermissions() {
		return permissions;
	}

	/**
	 * Thrown when the root element has no permissions child.
	 */
	protected static class WrongPermissionsTagException extends DocumentException {
		private static final long serialVersionUID = 1L;
		public WrongPermissionsTagException() {
			super();
		}
	}

	/**
	 * The instance must be an entity present in the file.
	 */
	public List<String> getAllowedSlots(String profile, String instance,String action) {
		return getPermissions().get(instance).getAllowedSlots(profile, action);
	}
}
