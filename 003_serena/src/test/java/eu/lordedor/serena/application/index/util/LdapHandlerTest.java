/*
 * Runs LdapHandler against an in-memory UnboundID directory that listens on the loopback interface
 * and is filled once per class with a base domain entry, a bind account that has a password, and
 * one ordinary person entry. The tests check the bind-account test and named-user lookups, first
 * with the right password and then with a wrong one. The server is shut down after all tests of
 * the class.
 */
package eu.lordedor.serena.application.index.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LdapHandler contro un server LDAP in memoria sull'interfaccia locale. */
public class LdapHandlerTest {

	private static final String BASE = "dc=serena,dc=local";
	private static InMemoryDirectoryServer server;
	private static String url;

	@BeforeClass
	public static void avvia() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// Port 0 lets the listener take a free port, so the URL can only be built from
		// getListenPort() after startListening().
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: serena");
		// Only this entry has a userPassword, so it is the account LdapHandler binds as; the other
		// person entry exists only to be found by the search.
		server.add("dn: cn=portale," + BASE, "objectClass: person", "cn: portale", "sn: portale", "userPassword: segreta");
		server.add("dn: cn=mario," + BASE, "objectClass: person", "cn: mario", "sn: Rossi");
		server.startListening();
		url = "ldap://localhost:" + server.getListenPort();
	}

	@AfterClass
	public static void ferma() {
		server.shutDown(true);
	}

	@Test
	public void trovaUtenteNonEstraneo() throws Exception {
		LdapHandler ldap = new LdapHandler(url, "portale", "segreta", BASE);
		assertTrue(ldap.userExists());
		assertTrue(ldap.userExists("mario"));
		assertFalse(ldap.userExists("estraneo"));
	}

	// accesso rifiutato: userExists() risponde false, la ricerca lancia LdapException
	@Test
	public void passwordSbagliata() {
		LdapHandler ldap = new LdapHandler(url, "portale", "sbagliata", BASE);
		assertFalse(ldap.userExists());
		try {
			ldap.userExists("mario");
			fail("ricerca senza accesso");
		} catch (LdapException e) {
		}
	}
}
