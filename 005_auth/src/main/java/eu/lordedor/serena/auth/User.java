/*
 * Represents an authenticated or anonymous account together with the groups it belongs to. A User
 * can be built from plain values or from a _system_user XML element, whose group names are
 * resolved through PermissionsCache. Every constructor goes through setUp, which also adds the
 * cached "Everyone" group. isUserIn and isAnonimous rely on the UNKNOWN placeholder name to tell
 * anonymous users apart.
 */
package eu.lordedor.serena.auth;

import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class User {

	private String id;
	private String username;
	private String name;
	private String surname;
	private String email;
	private List<Group> groups;
	private Element complete_xml;
	
	private static final long serialVersionUID = 9074213050049746867L;

	/**
	 * Placeholder for unknown fields. A name equal to it makes isAnonimous return true.
	 */
	private static final String UNKNOWN = "Sconosciuto";
	
	private static final String XPATH_ID = "./ID";
	private static final String XPATH_USERNAME = "./user_user_id";
	private static final String XPATH_NAME = "./user_name";
	private static final String XPATH_EMAIL = "./user_email";
	private static final String XPATH_GROUPS = "./user_groups/_system_group";
	
	public final static String NAME = "user_name"; 
	public final static String UNIQUE_ID_TAG = "user_uniqueId"; 
	public final static String  SECRET_PHRASE_TAG = ("user_sercret_pharse");
	public final static String SECRET_ANSWER_TAG = "user_secret_answer";
	public final static String EMAIL_TAG = "user_email";
	public final static String PASSWORD_TAG = "user_password"; 
	public final static String PASSWORD_MODIFICATION_DATE_TAG = "user_password_modification_date"; 
	public final static String TAG = "_system_user";
	public static final String GROUPS_TAG = "user_groups";
	public static final String USER_ID_TAG = "user_user_id";

	public final static String ANONYMOUS_USER = "ANONYMOUS";

	
	public User(String username, List<Group> groups){
		// Name is set to UNKNOWN here, so every user built with this constructor counts as
		// anonymous.
		setUp("", username, UNKNOWN, UNKNOWN, UNKNOWN, groups,null);
	}
	
	public User(String id, String username, String name, String surname, String email, List<Group> groups)throws PermissionException {
		setUp(id, username, name, surname, email, groups,null);
	}
	
	/**
	 * The element must contain ID, user_user_id, user_name and user_email children; a missing one
	 * makes selectSingleNode return null and the cast getText call fail. Surname is always
	 * UNKNOWN.
	 */
	public User(Element userElement)throws PermissionException {
		String id = ((Element)userElement.selectSingleNode(XPATH_ID)).getText();
		String username = ((Element)userElement.selectSingleNode(XPATH_USERNAME)).getText();
		String name =((Element)userElement.selectSingleNode(XPATH_NAME)).getText();
		String surname = UNKNOWN;
		String email = ((Element)userElement.selectSingleNode(XPATH_EMAIL)).getText();
		List<Group> groups = retrieveGroups(userElement);
		setUp(id, username, name, surname, email, groups,userElement);
	}
	
	private void setUp(String id, String username, String name, String surname, String email, List<Group> groups,Element complete_xml) {
		this.id = id;
		this.username = username;
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.complete_xml = complete_xml;
		setGroups(groups);
	}
	
	public String toString(){
		return getUsername();
	}

	private List<Group> retrieveGroups(Element userElement) throws PermissionException {
		List<Group> ret = new Vector<Group>();
		// Matches every _system_group under user_groups and skips any group element without a
		// group_name child.
		List<Element> groupElements = (List) userElement.selectNodes(XPATH_GROUPS);
		for (Iterator<Element> iterator = groupElements.iterator(); iterator.hasNext();) {
			Element groupElement = iterator.next();
			Element groupNameElement = groupElement.element("group_name"); 
			if(groupNameElement!=null){
				String groupName = groupNameElement.getText();
				ret.add(PermissionsCache.getGroup(groupName));
			}
		}
		return ret;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getEmail() {
		return email;
	}

	public List<Group> getGroups() {
		return groups;
	}

	/**
	 * Case-insensitive. The value "anonymous" in any case is not matched against group names; it
	 * instead asks whether this user is anonymous.
	 */
	public boolean isUserIn(String fieldParam) {
		boolean ret = false;
		
		if (!fieldParam.toLowerCase().equals(ANONYMOUS_USER.toLowerCase())){
			for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
				Group group = (Group) iterator.next();
				if(group.getName().toLowerCase().equals(fieldParam.toLowerCase())){
					return true;
				}
			}
		}else{
			ret = isAnonimous();
			
		}
		
		return ret;
	}

	private void setGroups(List<Group> groups) {
		// Mutates the caller's list in place. The Everyone group is added only when the cache
		// returns one and the list does not already contain it, so it is never duplicated.
		Group everyoneGroup = PermissionsCache.getGroup("Everyone");
		if(!groups.contains(everyoneGroup)&& everyoneGroup!=null)
			groups.add(everyoneGroup);
		

		this.groups = groups;
	}
	

	public String  getProfile() {
		return UNKNOWN;
	}
	

	public Element getComplete_xml() {
		return complete_xml;
	}
	
	/**
	 * True exactly when the name equals UNKNOWN, as with the username-and-groups constructor.
	 */
	public boolean isAnonimous(){
		if(getName().equals(UNKNOWN))
			return true;
		else
			return false;
	}


	
}
