/*
 * Checks an LDAP directory through JNDI: it tests whether the configured account can bind, and
 * whether an entry with a given cn exists under the search base. The constructor builds the bind
 * DN once from the username and the search base. Each check opens its own context with connect and
 * closes it with disconnect. Naming failures are logged and rethrown as LdapException through
 * throwException, and on error paths closeQuietly releases the enumeration and the context first.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.logging.LogService;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

public class LdapHandler {

	private String providerUrl;
	private String username;
	private String password;
	private String searchBase;
	
	public LdapHandler(String providerUrl, String username, String password, String searchBase) {
		super();
		this.providerUrl = providerUrl;
		// Rdn.escapeValue escapes DN special characters so they cannot split the name: for example
		// "a,b" with base "ou=x" becomes "cn=a\,b,ou=x".
		this.username = "cn=" + Rdn.escapeValue(username) + "," + searchBase;
		this.password = password;
		this.searchBase = searchBase;
	}
		
	/**
	 * Returns true only if binding and closing both succeed; any exception, including rejected
	 * credentials, yields false instead of propagating.
	 */
	public boolean userExists() {
			
		boolean ret = false;
		try {
			DirContext context = connect();
			disconnect(context);
			ret = true;
		}
		catch (Exception e) {}
		return ret;
	}
	
	public boolean userExists(String userName) throws LdapException {

		DirContext context = connect();
		NamingEnumeration answer = null;
		try {
			// The false flag makes attribute IDs case-sensitive, and the search matches entries
			// whose cn equals userName.
			Attributes matchAttrs = new BasicAttributes(false);
			matchAttrs.put(new BasicAttribute("cn", userName));
			answer = context.search(getSearchBase(), matchAttrs);
		}
		catch (NamingException e) {
			closeQuietly(context, answer);
			// throwException always throws, so after a failed search control never reaches the
			// result check below.
			throwException("Problemi nell'accedere alla directory degli utenti " + getSearchBase());
		}
		boolean ret = false;
		try {
			// True as soon as at least one matching entry exists; zero matches gives false.
			ret = (answer != null) && answer.hasMore();
		}
		catch (NamingException e) {
			closeQuietly(context, answer);
			throwException("Problemi nel leggere il risultato della ricerca");
		}

		disconnect(context);
		return ret;
	}	
	
	private DirContext connect() throws LdapException {

		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getProviderUrl());
		env.put(Context.SECURITY_PRINCIPAL, getUsername());
		env.put(Context.SECURITY_CREDENTIALS, getPassword());

		DirContext ret = null;
		try {
			ret = new InitialDirContext(env);
		}
		catch (NamingException e) {
			// Because throwException always throws, this method never returns null.
			throwException("Problemi durante la connessione al server LDAP " + getProviderUrl());
		}
		return ret;
	}

	private void disconnect(DirContext context) throws LdapException {
		
		try {
			context.close();
		}
		catch (NamingException e) {
			throwException("Problemi nella chiusura della connessione");
		}
	}

	/**
	 * Errors while closing are swallowed, so the caller's LdapException keeps the original failure
	 * message.
	 */
	private void closeQuietly(DirContext context, NamingEnumeration answer) {
		try {
			if (answer != null) {
				answer.close();
			}
		}
		catch (NamingException e) {}
		try {
			context.close();
		}
		catch (NamingException e) {}
	}

	/**
	 * Declared void but always ends by throwing, after logging the same message with a handler
	 * prefix.
	 */
	private void throwException(String errorMessage) throws LdapException {
		LogService.getInstance().error("[LDAP HANDLER] " + errorMessage);
		throw new LdapException(errorMessage);
	}
	
	private String getProviderUrl() {
		return providerUrl;
	}

	private String getUsername() {
		return username;
	}

	private String getPassword() {
		return password;
	}

	private String getSearchBase() {
		return searchBase;
	}

}
