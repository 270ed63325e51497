/*
 * Represents the unauthenticated user: username "Everyone" with no groups, while toString returns
 * a separate label that defaults to "Everyone".
 */
package eu.lordedor.serena.auth;

import java.util.Vector;

public class AnonymousUser extends User {
	private String userInfo = "Everyone";
	
	private static final long serialVersionUID = -6656091290014909582L;

	public AnonymousUser(){
		super("Everyone",new Vector<Group>(0));
	}
	
	public AnonymousUser(String userInfo){
		super("Everyone",new Vector<Group>(0));
		this.userInfo=userInfo;
	}
	
	
	public String toString(){
		return this.userInfo;
	}
}
