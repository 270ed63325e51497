package eu.lordedor.sharedMemoryBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.Test;

/** Server e Client nella stessa JVM, sulla libreria vera: risposte ai client (J90) e server doppio. */
public class BridgeTest {

	static class S extends Server {
		List<String> log = new Vector<String>();
		S(String guid) { setGUID(guid); start(); }
		protected void serverError(int error, String errorMessage) { log.add("errore " + error + " " + errorMessage); }
		protected void serverNotify(int event, String clientGuid) { log.add("notify " + event + " " + clientGuid); }
		protected void serverReceivedMessage(String clientGuid, int msgID, int size, String msg) {}
	}

	static class C extends Client {
		List<String> log = new Vector<String>();
		protected void clientError(int error, String errorMessage) {}
		protected void clientConnected() {}
		protected void clientDisconnected() {}
		protected void clientFeedbackMessage(String guid, int msgID, int size, String msg) {}
		protected void clientReceivedMessage(String guid, int msgID, int size, String msg) { log.add(guid + " " + msgID + " " + size + " " + msg); }
	}

	static void attendi(Runnable idle, List<String> log, String atteso) {
		for (int i = 0; i < 5000 && !log.contains(atteso); i++)
			idle.run();
		if (!log.contains(atteso))
			fail("manca \"" + atteso + "\" in " + log);
	}

	static String guid() {
		return "{" + UUID.randomUUID() + "}";
	}

	@Test
	public void ilServerRispondeAlClientConnesso() {
		String g = guid();
		S s = new S(g);
		C c = new C();
		c.setClientName("prova");
		c.setServerGUID(g);
		c.connect();
		attendi(s::idle, s.log, "notify 0 " + c.getGUID());
		assertEquals("prova", new ClientData(s.getClientData(c.getGUID())).getName());
		s.messageToClient(c.getGUID(), 1, 42, "<risposta/>");
		attendi(c::idle, c.log, g + " 1 42 <risposta/>");
		c.disconnect();
		attendi(s::idle, s.log, "notify 1 " + c.getGUID());
		s.stop();
		s.finalize();
		c.finalize();
	}

	@Test
	public void unSecondoServerSulloStessoGuidTrovaIlMaster() {
		String g = guid();
		S primo = new S(g), secondo = new S(g);
		attendi(secondo::idle, secondo.log, "errore 4 Another server with the same GUID is running");
		assertFalse(secondo.isMaster());
		primo.stop();
		secondo.stop();
		primo.finalize();
		secondo.finalize();
	}
}
