/*
 * Runs the bridge's TestServer and TestClient programs in child JVMs and checks their printed
 * output, which lands in a temp file. The tests poll that file until expected text shows up.
 * Mittente plays a client that only sends. VoicePanel plays a server that records every request
 * and sends canned replies. The last test starts, finalizes and restarts servers in the test JVM
 * itself.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.lordedor.sharedMemoryBridge.Client;
import eu.lordedor.sharedMemoryBridge.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** TestServer e TestClient, ciascuno in una JVM figlia con la libreria vera, davanti a un client o a un VoicePanel di prova. */
public class TestProgrammiTest {

	/**
	 * Uses the current java.home, class path and java.library.path so the child loads the same
	 * classes and native bridge library; stdout and stderr are merged into out.
	 */
	static Process jvm(String main, File out) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), main)
				.redirectErrorStream(true).redirectOutput(out).start();
	}

	/**
	 * Rereads the whole file every 50 ms, up to 300 times (about 15 s), and returns its full
	 * content once it contains testo. Otherwise fail throws AssertionError with the content so
	 * far, so the return null is never reached.
	 */
	static String attendi(File out, String testo) throws Exception {
		for (int i = 0; i < 300; i++) {
			String s = new String(Files.readAllBytes(out.toPath()), "UTF-8");
			if (s.contains(testo))
				return s;
			Thread.sleep(50);
		}
		fail("manca \"" + testo + "\" in " + new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		return null;
	}

	/**
	 * Every callback is empty: this client is used only to connect, send and disconnect.
	 */
	static class Mittente extends Client {
		protected void clientError(int error, String errorMessage) {}
		protected void clientConnected() {}
		protected void clientDisconnected() {}
		protected void clientFeedbackMessage(String guid, int msgID, int size, String msg) {}
		protected void clientReceivedMessage(String guid, int msgID, int size, String msg) {}
	}

	/** Al posto del VoicePanel: risponde a queryinfo con una voce e a ogni comando con PLAY e poi STOP. */
	static class VoicePanel extends Server {
		List<String> richieste = new Vector<String>();
		protected void serverError(int error, String errorMessage) {}
		protected void serverNotify(int event, String clientGuid) {}
		/**
		 * Each message is recorded as "id text" before the reply. The first id gets a voice-info
		 * reply; any other id gets two replies with size 1 and then 0, which the client prints as
		 * PLAY then STOP.
		 */
		protected void serverReceivedMessage(String clientGuid, int msgID, int size, String msg) {
			richieste.add(msgID + " " + msg);
			if (msgID == 14593025) {
				messageToClient(clientGuid, 14593025, 0, "<VPInfo><voices/></VPInfo>");
			} else {
				messageToClient(clientGuid, 14593027, 1, "");
				messageToClient(clientGuid, 14593027, 0, "");
			}
		}
	}

	@Test
	public void testServerStampaConnessioneMessaggioEDisconnessione() throws Exception {
		File out = File.createTempFile("testserver", ".out");
		Process server = jvm("test.TestServer", out);
		try {
			attendi(out, "Server attivato");
			Mittente c = new Mittente();
			String guid = c.getGUID();
			// The target GUID must be set before connect.
			c.setServerGUID("{1E466D31-EB1A-4839-8C24-654F9C4C8657}");
			c.connect();
			c.messageToServer(7, 5, "ciao!");
			// Waiting for the message text here keeps the disconnect from racing ahead of the
			// message in the server's output.
			attendi(out, "param3=ciao!");
			c.disconnect();
			c.finalize();
			// The assertion requires connect, message, both parameter lines and disconnect in this
			// order, all with the same client guid.
			String s = attendi(out, "disconnesso");
			assertTrue(s, s.contains("Il client " + guid + " si ") && s.contains("connesso\nRicevuto messaggio da " + guid
					+ "\nparam1=7 param2=5\nparam3=ciao!\nIl client " + guid));
		} finally {
			// destroy and waitFor sit in finally so the child never outlives a failed test.
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void testClientSenzaServerStampaErroreEdEsce() throws Exception {
		File out = File.createTempFile("testclient", ".out");
		Process client = jvm("test.TestClient", out);
		// Returns false if the client is still running after 30 s; destroy is called either way,
		// before the assertion.
		boolean finito = client.waitFor(30, TimeUnit.SECONDS);
		client.destroy();
		assertTrue(finito);
		assertEquals("Connessione al VoicePanel\nERRORE: Server not running\nDisconnessione\n",
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void testClientChiedeLeVociFaParlareEdEsce() throws Exception {
		VoicePanel vp = new VoicePanel();
		vp.setGUID("{EE1BEF10-412F-11DE-8A39-0800200C9A66}");
		// The fake server is started before the client JVM so the client finds it on its first
		// connection attempt.
		assertTrue(vp.start());
		File out = File.createTempFile("testclient", ".out");
		Process client = jvm("test.TestClient", out);
		try {
			// idle pumps the fake server's messages; the loop ends when the client exits, or after
			// 30000 rounds.
			for (int i = 0; i < 30000 && client.isAlive(); i++)
				vp.idle();
			assertFalse(client.isAlive());
		} finally {
			client.destroy();
			vp.stop();
			vp.finalize();
		}
		assertEquals("Connessione al VoicePanel\nConnesso!\nquerySent = true\nRichiedo le informazioni sulle voci\nInformazioni ricevute\n"
				+ "<VPInfo><voices/></VPInfo>\nPLAY\nSTOP\nDisconnessione\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// Exactly two requests are expected: the voice query, then the say command.
		assertEquals(2, vp.richieste.size());
		assertEquals("14593025 <VPRequest><command>queryinfo</command></VPRequest>", vp.richieste.get(0));
		assertTrue(vp.richieste.get(1), vp.richieste.get(1).startsWith("14593026 <VPRequest><command>say</command>")
				&& vp.richieste.get(1).contains("<language>it-IT</language>") && vp.richieste.get(1).contains("<text><![CDATA[Il programma funziona"));
	}

	// un server chiuso con finalize() senza stop() lascia libero il suo GUID
	@Test
	public void serverFinalizzatoLiberaIlGuid() throws Exception {
		VoicePanel primo = new VoicePanel();
		primo.setGUID("{finalize-libera-il-guid}");
		assertTrue(primo.start());
		primo.finalize();
		VoicePanel secondo = new VoicePanel();
		secondo.setGUID("{finalize-libera-il-guid}");
		// isMaster confirms the second server took over the GUID rather than joining the first.
		assertTrue(secondo.start());
		assertTrue(secondo.isMaster());
		secondo.stop();
		secondo.finalize();
	}
}
