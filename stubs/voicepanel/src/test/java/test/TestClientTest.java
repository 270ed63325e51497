// Test di J91: TestClient contro il VoicePanel sostitutivo (stub), ciascuno nella sua JVM, sulla libreria vera.
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TestClientTest {

	static Process jvm(String main, File out) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), main)
				.redirectErrorStream(true).redirectOutput(out).start();
	}

	static String leggi(File out) throws Exception {
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Test
	public void testClientChiedeLeVociFaParlareEdEsce() throws Exception {
		File vpOut = File.createTempFile("voicepanel", ".out"), out = File.createTempFile("testclient", ".out");
		Process vp = jvm("voicepanel.VoicePanelServer", vpOut);
		try {
			for (int i = 0; i < 300 && !leggi(vpOut).contains("attivo"); i++)
				Thread.sleep(50);
			Process client = jvm("test.TestClient", out);
			boolean finito = client.waitFor(30, TimeUnit.SECONDS);
			client.destroy();
			assertTrue(finito);
			assertEquals("Connessione al VoicePanel\nConnesso!\nquerySent = true\nRichiedo le informazioni sulle voci\nInformazioni ricevute\n"
					+ "<VPInfo><voices><voice><name>muta</name><language>it-IT</language></voice></voices></VPInfo>\nPLAY\nSTOP\nDisconnessione\n",
					leggi(out));
		} finally {
			vp.destroy();
			vp.waitFor();
		}
	}
}
