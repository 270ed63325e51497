/*
 * Keeps, per username, the IDs of users found in that user's groups whose default permissions
 * match _1_, _2_ or _3_, loading them once through an XML "get" query to the auth persistence
 * service and caching them in a static table until reset. The anonymous user "Everyone" maps to a
 * list holding only "Everyone", and a user without groups maps to an empty list.
 */
package eu.lordedor.serena.auth;

import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerHome;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ColleaguesCache {
	/**
	 * Maps username to colleague IDs; it is null until the first lookup and again after reset, so
	 * the next lookup starts from an empty table.
	 */
	private static Hashtable<String, Vector<String>> UserColleagues = null;
	
	public static synchronized void reset(){
		UserColleagues=null;
	}
	
	/**
	 * Joins group names with commas, e.g. groups a and b give "a,b," and then "a,b"; the list must
	 * not be empty, since an empty one makes substring(0, -1) throw.
	 */
	private static String getLoadQuery(List<Group> vGroupList){
		String groupList = "";
		//costruisco il blocco contenente la lista dei gruppi a cui appartiene l'utente
		//a cui reperire i colleghi
		Iterator<Group> userGroupsIter = vGroupList.iterator();
		while (userGroupsIter.hasNext()) {
			Group aGroup = userGroupsIter.next();
			groupList+=aGroup.getName()+",";
		}			
		//cancello l'ultima ,
		groupList=groupList.substring(0, groupList.length()-1);
		
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		"<serena>"+
			"<service name=\"get\">"+
				"<_system_user operation=\"select\" target=\"?\" target-levels=\"1\">"+
					"<condition>"+
						"<and>"+
							"<user_groups>"+
								"<_system_group>"+
									"<group_name operator=\"IN\">"+groupList+"</group_name>"+
									"<or>"+
										"<group_default_permissions operator=\"like\">_1_</group_default_permissions>"+
										"<group_default_permissions operator=\"like\">_2_</group_default_permissions>"+
										"<group_default_permissions operator=\"like\">_3_</group_default_permissions>"+
									"</or>"+
								"</_system_group>"+
							"</user_groups>"+
						"</and>"+
					"</condition>"+
					"<user_user_id />"+
				"</_system_user>"+
			"</service>"+
		"</serena>";
	}
	/**
	 * recupera la lista di colleghi presi a visibilità
	 * passa dalla cache ed eventualmente va sul database a reperirlì
	 * @param aUser
	 * @return
	 * @throws PermissionException 
	 */
	public static synchronized Vector<String> getColleaguesFor(User aUser) throws PermissionException{
		try {
			Vector<String> aColleaguesVector = new Vector<String> ();
			if (UserColleagues == null)
				UserColleagues = new Hashtable<String, Vector<String>>();
			
			String theKey = aUser.getUsername();
			// A miss that completes always ends in a put, even of an empty list, so each username
			// reaches the database at most once until reset.
			if (!UserColleagues.containsKey(theKey)) {
				
				//l'utente anonimo non ha colleghi
				if (!theKey.equals("Everyone") && !aUser.getGroups().isEmpty()){
					
					String xmlRequest = getLoadQuery(aUser.getGroups());
					
					DataManagerHome pHome = PersistenceContainer4Auth.getPersistence();
					
					String xmlResponse = pHome.get(xmlRequest);
					
					// Each _system_user element under service contributes its user_user_id text,
					// in response order.
					Element service = DocumentHelper.parseText(xmlResponse).getRootElement().element("service");
					
					@SuppressWarnings("unchecked")
					Collection<Element> xmlUsers = service.elements("_system_user");
					Element anXmlUser;
					for (Iterator<Element> iter = xmlUsers.iterator(); iter.hasNext();) {
						anXmlUser = iter.next();
						aColleaguesVector.add(anXmlUser.elementText("user_user_id"));
					}
				} else if (theKey.equals("Everyone"))
					aColleaguesVector.add("Everyone");

				// On a later hit for an empty entry the method returns a fresh empty vector, while
				// non-empty hits return the cached vector itself, shared with the table.
				UserColleagues.put(theKey, aColleaguesVector);
			}
			//ora i colleghi ci sono di sicuro
			//se restituisco un vettore vuoto e' perchè l'utente
			//non ha colleghi
			if (UserColleagues.get(theKey).isEmpty())
				return aColleaguesVector;
			else
				return UserColleagues.get(theKey);
		} catch (Exception e) {
			// Any failure, including a response with no service element, leaves nothing cached for
			// this user, so the next call retries the query.
			throw new PermissionException("IMPOSSIBILE CARICARE CACHE COLLEGHI: "+e.getMessage());
		} 
	}
	
	/**
	 * Comma-joins the colleagues, e.g. [u1, u2] gives "u1,u2"; an empty list gives an empty
	 * string.
	 */
	public static String getColleaguesForAsString(User aUser) throws PermissionException{
		
		Vector<String> colleaguesAsVector = getColleaguesFor(aUser);
		String colleaguesAsString = "";
		
		if (colleaguesAsVector.isEmpty())
			return colleaguesAsString;
		
		Iterator<String> iter = colleaguesAsVector.iterator();
		while (iter.hasNext()) {
			colleaguesAsString+=iter.next()+",";
		}
		return colleaguesAsString.substring(0, colleaguesAsString.length()-1);
	}
}
