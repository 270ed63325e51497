package eu.lordedor.serena.auth;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.lordedor.serena.common.SerenaConfiguration;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;

/** Il livello dati su una copia dell'albero distribuito (webapps/app), come lo avviano servlet e data server */
public class DataLayerTest {

	static PersistenceAuthHome home;
	static Map<String, Object> admin = new HashMap<String, Object>();

	@BeforeClass
	public static void init() throws Exception {
		// copia senza i file del database: H2 lo ricrea da db/schema.sql
		Path app = Files.createTempDirectory("app");
		Path sorgente = Paths.get("webapps/app");
		try (Stream<Path> files = Files.walk(sorgente)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.toString().endsWith(".db"))
					Files.copy(p, app.resolve(sorgente.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		ConstantsBaseLibrary.realpath = app.toString();
		SerenaConfiguration.ServerDirectory = ConstantsBaseLibrary.realpath;
		home = new PersistenceAuthHome(ConstantsBaseLibrary.realpath, "dd/MM/yyyy", "NONE");
		PersistenceContainer4Auth.init(home);
		Document u = home.getRealPersistence().get(DocumentHelper.parseText("<serena><service name=\"get\">"
				+ "<_system_user operation=\"select\" target=\"*\" target-levels=\"3\"><condition><user_user_id>admin</user_user_id>"
				+ "</condition></_system_user></service></serena>"));
		admin.put(PersistenceAuthHome.USER_PARAM, new User(u.getRootElement().element("service").element("_system_user")));
	}

	static Document run(boolean set, String body) throws Exception {
		Document q = DocumentHelper.parseText("<serena><session>t</session><service name=\"" + (set ? "set" : "get") + "\">" + body + "</service></serena>");
		return set ? home.set(q, admin) : home.get(q, admin);
	}

	static String name(String id) throws Exception {
		Document d = run(false, "<Concept operation=\"select\" target=\"*\"><condition><ID>" + id + "</ID></condition></Concept>");
		return d.valueOf("//Concept/concept_name");
	}

	@Test
	public void insertSelectUpdateDelete() throws Exception {
		Document r = run(true, "<Concept operation=\"insert\"><concept_name>prova</concept_name></Concept>");
		String id = r.valueOf("//result/@new_id");
		assertEquals("1", r.valueOf("//result"));
		assertEquals("prova", name(id));

		run(true, "<Concept operation=\"update\"><condition><ID>" + id + "</ID></condition><concept_name>nuovo</concept_name></Concept>");
		assertEquals("nuovo", name(id));

		run(true, "<Concept operation=\"delete\"><condition><ID>" + id + "</ID></condition></Concept>");
		assertEquals("", name(id));
		Document raw = home.getRealPersistence().get(DocumentHelper.parseText("<serena><service name=\"get\"><Concept operation=\"select\" target=\"*\">"
				+ "<condition><ID>" + id + "</ID></condition></Concept></service></serena>"));
		assertEquals("true", raw.valueOf("//Concept/deletion_flag"));

		id = run(true, "<Concept operation=\"insert\"><concept_name>altro</concept_name></Concept>").valueOf("//result/@new_id");
		run(true, "<Concept operation=\"delete\" operator=\"physical\"><condition><ID>" + id + "</ID></condition></Concept>");
		raw = home.getRealPersistence().get(DocumentHelper.parseText("<serena><service name=\"get\"><Concept operation=\"select\" target=\"*\">"
				+ "<condition><ID>" + id + "</ID></condition></Concept></service></serena>"));
		assertEquals(0, raw.selectNodes("//Concept").size());
	}

	@Test
	public void selectWithOnlyFromSkipsTheFirstRows() throws Exception {
		Document d = run(false, "<_system_decode operation=\"select\" target=\"*\" order-by=\"sd_value\" from=\"1\">"
				+ "<condition><sd_class>stato_persona</sd_class></condition></_system_decode>");
		List<?> righe = d.selectNodes("/serena/service/_system_decode/sd_description");
		assertEquals(2, righe.size());
		assertEquals("sospeso", ((Node) righe.get(0)).getText());
		assertEquals("cessato", ((Node) righe.get(1)).getText());
	}

	@Test
	public void updateOfOneToManyChildrenWithoutCondition() throws Exception {
		String azienda = run(true, "<Azienda operation=\"insert\"><ragione_sociale>Prova Srl</ragione_sociale></Azienda>").valueOf("//result/@new_id");
		String persona = run(true, "<Persona operation=\"insert\"><nome>Anna</nome><cognome>Bianchi</cognome><azienda>" + azienda + "</azienda></Persona>")
				.valueOf("//result/@new_id");
		Document r = run(true, "<Azienda operation=\"update\"><condition><ID>" + azienda + "</ID></condition><citta>Torino</citta>"
				+ "<dipendenti><Persona operation=\"update\"><cognome>Verdi</cognome></Persona></dipendenti></Azienda>");
		assertEquals(r.asXML(), "1", r.valueOf("//result"));
		Document p = run(false, "<Persona operation=\"select\" target=\"*\"><condition><ID>" + persona + "</ID></condition></Persona>");
		assertEquals("Verdi", p.valueOf("//Persona/cognome"));
	}

	@Test
	public void anonymousCannotWrite() throws Exception {
		Map<String, Object> anon = new HashMap<String, Object>();
		anon.put(PersistenceAuthHome.USER_PARAM, new AnonymousUser());
		Document q = DocumentHelper.parseText("<serena><session>t</session><service name=\"set\"><_system_decode operation=\"insert\">"
				+ "<sd_class>x</sd_class></_system_decode></service></serena>");
		try {
			home.set(q, anon);
			fail("l'anonimo non deve poter inserire");
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof eu.lordedor.serena.auth.requestFilterByProfile.PermissionException);
		}
	}
}
