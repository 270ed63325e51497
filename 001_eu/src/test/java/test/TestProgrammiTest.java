package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.lordedor.sharedMemoryBridge.Client;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J92 TestServer e J91 TestClient senza server, ciascuno in una JVM figlia con la libreria vera. */
public class TestProgrammiTest {

	static Process jvm(String main, File out) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), main)
				.redirectErrorStream(true).redirectOutput(out).start();
	}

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

	static class Mittente extends Client {
		protected void clientError(int error, String errorMessage) {}
		protected void clientConnected() {}
		protected void clientDisconnected() {}
		protected void clientFeedbackMessage(String guid, int msgID, int size, String msg) {}
		protected void clientReceivedMessage(String guid, int msgID, int size, String msg) {}
	}

	@Test
	public void testServerStampaConnessioneMessaggioEDisconnessione() throws Exception {
		File out = File.createTempFile("testserver", ".out");
		Process server = jvm("test.TestServer", out);
		try {
			attendi(out, "Server attivato");
			Mittente c = new Mittente();
			String guid = c.getGUID();
			c.setServerGUID("{1E466D31-EB1A-4839-8C24-654F9C4C8657}");
			c.connect();
			c.messageToServer(7, 5, "ciao!");
			attendi(out, "param3=ciao!");
			c.disconnect();
			c.finalize();
			String s = attendi(out, "disconnesso");
			assertTrue(s, s.contains("Il client " + guid + " si ") && s.contains("connesso\nRicevuto messaggio da " + guid
					+ "\nparam1=7 param2=5\nparam3=ciao!\nIl client " + guid));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void testClientSenzaServerStampaErroreEdEsce() throws Exception {
		File out = File.createTempFile("testclient", ".out");
		Process client = jvm("test.TestClient", out);
		boolean finito = client.waitFor(30, TimeUnit.SECONDS);
		client.destroy();
		assertTrue(finito);
		assertEquals("Connessione al VoicePanel\nERRORE: Server not running\nDisconnessione\n",
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}
}
