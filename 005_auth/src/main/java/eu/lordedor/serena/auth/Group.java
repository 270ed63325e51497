/*
 * Plain mutable bean for a group record, whose TAG and NAME_SLOT give the element names under
 * which groups appear in persistence queries. Collections are held by reference: setters store the
 * given object and getters hand back that same object, so changes made through them alter the
 * group.
 */
package eu.lordedor.serena.auth;

import java.util.Hashtable;
import java.util.Vector;

public class Group {
	private static final long serialVersionUID = 3975579984100293323L;
	//dati relativi al database di appoggio
	public static final String TAG = "_system_group"; //raccoglie le voci della tabella dei gruppi
	public static final String NAME_SLOT = "group_name";
	
	protected String name;  
	protected String ID;
	protected String description;
	protected String default_permissions;
	/**
	 * Defaults to true, so a new group allows direct publishing until it is set otherwise.
	 */
	protected boolean direct_publishing = true;
	
	/**
	 * The member list and both authorization tables stay null until their setters are called, so
	 * callers must handle null.
	 */
	protected Vector<String> users = null;
	protected Hashtable<String, String> classAuth = null;	//raccoglie le autorizzazioni sulle classi
	protected Hashtable<String, Hashtable<String,String>> instanceAuth = null; //raccoglie le autorizzazioni sulle istanze
	
	/**
	 * Returns the name, which is null until setName is called.
	 */
	public String toString(){
		return this.getName();
	}
	
	public Hashtable<String, String> getClassAuth() {
		return classAuth;
	}
	public void setClassAuth(Hashtable<String, String> classAuth) {
		this.classAuth = classAuth;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getID() {
		return ID;
	}
	public void setID(String id) {
		ID = id;
	}
	public Hashtable<String, Hashtable<String, String>> getInstanceAuth() {
		return instanceAuth;
	}
	public void setInstanceAuth(
			Hashtable<String, Hashtable<String, String>> instanceAuth) {
		this.instanceAuth = instanceAuth;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public Vector<String> getUsers() {
		return users;
	}
	
	public String getDefault_permissions() {
		return default_permissions;
	}
	
	public void setDefault_permissions(String default_permissions) {
		this.default_permissions = default_permissions;
	}
	
	public void setUsers(Vector<String> users) {
		this.users = users;
	}
	
	public boolean isDirect_publishing() {
		return direct_publishing;
	}
	
	public void setDirect_publishing(boolean direct_publishing) {
		this.direct_publishing = direct_publishing;
	}
	
}
