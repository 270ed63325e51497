/*
 * Each test starts a fresh ConceptServer process and connects a client to it, retrying until it
 * connects. Cliente sends each request as message 1, carrying the request number in the size
 * field. It then pumps idle until a reply with that same number arrives. Replies are parsed with
 * dom4j and checked by XPath. The server's output file doubles as the failure message.
 */
package eu.lordedor.concept_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.lordedor.sharedMemoryBridge.Client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ConceptServer in una JVM figlia (GUID "serena"), servito da un client del bridge; la JVM parte da una cartella
 * temporanea, cosi' il suo webapps/app e' una copia dell'albero dati (senza i file del database: H2 lo ricrea da db/schema.sql).
 */
public class ConceptServerTest {

	/**
	 * Only message-1 replies are kept, keyed by their size field, which echoes the request number
	 * sent by chiedi.
	 */
	class Cliente extends Client {
		Map<Integer, String> risposte = new ConcurrentHashMap<Integer, String>();
		protected void clientError(int error, String errorMessage) {}
		protected void clientConnected() {}
		protected void clientDisconnected() {}
		protected void clientFeedbackMessage(String guid, int msgID, int size, String msg) {}
		protected void clientReceivedMessage(String guid, int msgID, int size, String msg) {
			if (msgID == 1)
				risposte.put(size, msg);
		}

		/**
		 * The map is never cleared, so ids must be unique within a test. A reused id would return
		 * the earlier reply at once.
		 */
		Document chiedi(int id, String servizio, String classe) throws Exception {
			messageToServer(1, id, "<serena action=\"request\"><service name=\"" + servizio + "\">" + classe + "</service></serena>");
			for (int i = 0; i < 20000 && !risposte.containsKey(id); i++)
				idle();
			assertTrue("nessuna risposta alla richiesta " + id + ": " + log(), risposte.containsKey(id));
			return DocumentHelper.parseText(risposte.get(id));
		}
	}

	File out;
	Process server;
	Cliente c = new Cliente();

	String log() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Before
	public void avvia() throws Exception {
		out = File.createTempFile("conceptserver", ".out");
		Path radice = Files.createTempDirectory("conceptserver");
		Path app = Files.createDirectories(radice.resolve("webapps/app"));
		Path sorgente = Paths.get("webapps/app");
		// Files.walk lists a directory before its contents, and Files.copy on a directory creates
		// an empty one, so target folders exist before their files are copied. REPLACE_EXISTING is
		// needed because the root was already created above.
		try (Stream<Path> files = Files.walk(sorgente)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.toString().endsWith(".db"))
					Files.copy(p, app.resolve(sorgente.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// h2.baseDir=. resolves against the working directory set by directory(radice), so the
		// database is created inside the temporary copy.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dh2.baseDir=.", ConceptServer.class.getName())
				.directory(radice.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		c.setServerGUID("serena");
		// Tries once every 100 ms, up to 300 times, and gives up early if the server process has
		// died.
		for (int i = 0; i < 300 && !c.connected() && server.isAlive(); i++) {
			c.connect();
			Thread.sleep(100);
		}
		assertTrue("client non connesso: " + log(), c.connected());
	}

	@After
	public void ferma() {
		server.destroy();
		c.finalize();
	}

	@Test
	public void rispondeASelectEInsertEdEsceColMessaggio2() throws Exception {
		assertEquals("Concetto radice", c.chiedi(1, "get",
				"<Concept operation=\"select\"><condition><ID>0</ID></condition></Concept>").valueOf("//Concept/concept_name"));
		Document r = c.chiedi(2, "set", "<Concept operation=\"insert\"><concept_name>dal bridge</concept_name></Concept>");
		// A result of 1 marks success; the new_id attribute of result carries the inserted
		// instance's id.
		assertEquals("1", r.valueOf("//result"));
		String id = r.valueOf("//result/@new_id");
		r = c.chiedi(3, "get", "<Concept operation=\"select\"><condition><ID>" + id + "</ID></condition></Concept>");
		assertEquals("dal bridge", r.valueOf("//Concept/concept_name"));
		assertEquals("Everyone", r.valueOf("//Concept/creation_user"));
		c.chiedi(4, "set", "<Concept operation=\"delete\" operator=\"physical\"><condition><ID>" + id + "</ID></condition></Concept>");
		// Message 2 with an empty body is what the test expects to end the server; waitFor returns
		// false if it is still running after 30 s.
		c.messageToServer(2, 0, "");
		assertTrue(log(), server.waitFor(30, TimeUnit.SECONDS));
	}

	// una richiesta che la persistenza rifiuta riceve l'errore come risposta
	@Test
	public void rispondeConLErroreAUnaRichiestaRifiutata() throws Exception {
		Document r = c.chiedi(1, "set", "<_system_user operation=\"insert\"><user_user_id>ospite</user_user_id></_system_user>");
		// A rejected request still gets a reply, with result 0.
		assertEquals("0", r.valueOf("//result"));
	}

	@Test
	public void esceQuandoEsceLUltimoClient() throws Exception {
		// With no clients left, the server process is expected to end on its own within 30 s.
		c.disconnect();
		assertTrue(log(), server.waitFor(30, TimeUnit.SECONDS));
	}
}
