package eu.lordedor.serena.application.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.captcha.TextSerenaChallenge;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.auth.listeners.SerenaSessionListener;
import eu.lordedor.serena.nodes.DefaultNode;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le servlet accanto a Index (allegati, immagine, feed, amministrazione), il filtro dei percorsi, il
 * listener delle sessioni e un nodo XML, serviti da Tomcat come li unisce WEB-INF/web.xml.
 */
public class ServletDiServizioTest {

	/**
	 * Filled once in setup from Random seeded with 9, so every run uploads the same 3000 bytes.
	 * Sizes and downloaded bodies are compared against it.
	 */
	private static final byte[] DATI = new byte[3000];

	/** DefaultNode non ha sottoclassi nel codice: questa e' quella di chi installa un nodo */
	public static class NodoDiProva extends DefaultNode {
		private static final long serialVersionUID = 1L;
	}

	@BeforeClass
	public static void avvia() throws Exception {
		// allegati e indice di ricerca in una cartella temporanea
		Path conf = WebApp.copiaAlbero().resolve("app/conf/system/config_application.xml");
		// Each class run gets its own attachment folder, so files from earlier runs cannot
		// collide.
		String tmp = Files.createTempDirectory("serena").toString();
		// Every "/tmp/serena/" is replaced with the folder plus a trailing slash. file() appends a
		// stored file name directly to ATTACHMENT_REPOSITORY, so the slash must remain.
		Files.write(conf, new String(Files.readAllBytes(conf), "UTF-8").replace("/tmp/serena/", tmp + "/").getBytes("UTF-8"));
		WebApp.avvia();
		// la console delle query risponde solo a 127.0.0.1
		WebApp.base = WebApp.base.replace("localhost", "127.0.0.1");
		// Mounted after start, at /Nodo.
		WebApp.aggiungiServlet("Nodo", new NodoDiProva());
		new Random(9).nextBytes(DATI);
	}

	@Before
	public void nuovaSessione() {
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * The login applies to the current cookie session, which nuovaSessione resets before each
	 * test.
	 */
	private static void entra() throws Exception {
		WebApp.post("/Index", "q", "login/login", "user", "admin", "pass", "admin");
	}

	/**
	 * Returns the text after the first da up to the next a that follows it. For example,
	 * tra("<x>7</x>", "<x>", "</x>") gives "7".
	 */
	private static String tra(String testo, String da, String a) {
		int i = testo.indexOf(da) + da.length();
		return testo.substring(i, testo.indexOf(a, i));
	}

	private static String seleziona(String classe, String condizione) throws Exception {
		// target-levels="0" together with target="*" returns the row's own fields, which is how
		// the checks below find sa_filename or title.
		String q = "<serena><service name=\"get\"><" + classe + " operation=\"select\" target=\"*\" target-levels=\"0\"><condition>"
				+ condizione + "</condition></" + classe + "></service></serena>";
		// The console only answers with the right bk value; another key gets the refusal checked
		// in consoleDelleQueryConLaChiave. Callers in this class log in before using it.
		return WebApp.post("/Admin?q=test", "query", q, "bk", "ADMIN_TEST_KEY_PLACEHOLDER");
	}

	private static String carica() throws Exception {
		entra();
		// prepare is called before each upload, in the same session that performs the upload.
		WebApp.get("/Attachment?q=prepare");
		// Uploads DATI as "prova nove.bin" with title Prova and type 20, and returns the new
		// attachment ID from its CDATA.
		return tra(WebApp.multipart("/Attachment?q=upload", "prova nove.bin", DATI, "title", "Prova", "type", "20"),
				"<idAllegato><![CDATA[", "]]>");
	}

	private static File file(String id) throws Exception {
		// The path is the repository from the configuration plus the sa_filename stored in the
		// row.
		return new File(ApplicationConfiguration.GetInstance().getParametro("ATTACHMENT_REPOSITORY")
				+ tra(seleziona("_system_attachment", "<ID>" + id + "</ID>"), "<sa_filename>", "</sa_filename>"));
	}

	@Test
	public void cacheAzzerateSoloDallAmministratore() throws Exception {
		String[] metodi = { "reset_auth_cache", "reset_template_cache", "reset_bean_cache", "reset_tooltip_cache",
				"reset_alias_cache", "reset_decode_cache", "reset_config_param_cache", "reset_persistence" };
		// Before login, resetting any cache is refused.
		assertTrue(WebApp.get("/Admin?q=reset_auth_cache").contains("Permessi non sufficienti"));
		entra();
		for (String q : metodi)
			assertTrue(q, WebApp.get("/Admin?q=" + q).contains("<h2>Operazione avvenuta correttamente</h2><p>" + q + "</p>"));
		assertTrue(WebApp.get("/Admin?q=nessuno").contains("Metodo non specificato (\"nessuno\")"));
		// la persistenza azzerata riparte alla richiesta seguente
		assertTrue(seleziona("_system_news", "<ID>901</ID>").contains("<title>Vittoria in casa</title>"));
	}

	@Test
	public void benchmark() throws Exception {
		entra();
		// The path's last segment, 1, is passed to the benchmark method.
		String r = WebApp.get("/Admin?q=benchmark/1");
		assertTrue(r.contains("<h1>Server CPU benchmark</h1>"));
		assertTrue(r.contains("Overall execution time was"));
	}

	@Test
	public void consoleDelleQueryConLaChiave() throws Exception {
		entra();
		assertTrue(WebApp.get("/Admin?q=test").contains("<textarea name='query'"));
		assertTrue(seleziona("_system_news", "<ID>903</ID>").contains("<title>Torneo estivo</title><teaser>Aperte"));
		// A wrong key gets a fixed refusal instead of a query result.
		assertTrue(WebApp.post("/Admin?q=test", "query", "<serena/>", "bk", "altra").contains("ah ah ah..."));
	}

	@Test
	public void caricamentoDiUnAllegato() throws Exception {
		String id = carica();
		assertTrue(WebApp.get("/Attachment?q=status&id=1").contains("<status><![CDATA["));
		assertTrue(seleziona("_system_attachment", "<ID>" + id + "</ID>").contains("<sa_alt_text>Prova</sa_alt_text>"));
		File f = file(id);
		// The space in "prova nove.bin" becomes an underscore in the stored file name.
		assertTrue(f.getName().startsWith("prova_nove"));
		assertEquals(DATI.length, f.length());
		// il titolo vuoto ferma il caricamento con un errore
		assertTrue(WebApp.multipart("/Attachment?q=upload", "x.bin", DATI, "title", "")
				.contains("<error><![CDATA[titolo non specificato]]></error>"));
	}

	@Test
	public void caricamentoDallEditor() throws Exception {
		entra();
		// Uploads through the editor route with TIPO_FILE 2. The row check below shows it is
		// stored as sa_type 12.
		String id = tra(WebApp.multipart("/Attachment?q=upload_pegoeditor", "editor.bin", DATI, "TIPO_FILE", "2"),
				"<idAllegato><![CDATA[", "]]>");
		assertTrue(seleziona("_system_attachment", "<ID>" + id + "</ID>").contains("<sa_type>12</sa_type>"));
		assertEquals(DATI.length, file(id).length());
	}

	@Test
	public void scaricamentoConIlRegistroDegliAccessi() throws Exception {
		String id = carica();
		// ISO-8859-1 maps each byte to exactly one char, so all 3000 random bytes can be compared
		// one to one.
		assertEquals(new String(DATI, "ISO-8859-1"), WebApp.get("/Attachment?q=get&id=" + id));
		// The download leaves an access row naming the user, the class and the attachment as
		// sac_instance.
		String registro = seleziona("_system_access", "<sac_instance>" + id + "</sac_instance>");
		assertTrue(registro.contains("<sac_username>admin</sac_username><sac_class>_system_attachment</sac_class>"));
		assertTrue(WebApp.get("/Attachment?q=get").contains("Id del file non specificata"));
	}

	@Test
	public void rimozioneDiUnAllegato() throws Exception {
		String id = carica();
		File f = file(id);
		// Dropping the cookies makes the next request anonymous, while f still points at the
		// uploaded file.
		CookieHandler.setDefault(new CookieManager());
		// il visitatore non puo' cancellare la scheda, e il file resta
		assertTrue(WebApp.get("/Attachment?q=remove&id=" + id).contains("PERMESSI NON SUFFICIENTI"));
		assertTrue(f.exists());
		entra();
		assertTrue(WebApp.get("/Attachment?q=remove&id=" + id).contains("<type><![CDATA[ok]]></type>"));
		assertFalse(f.exists());
		// A third remove, after the row is gone, reports that the attachment cannot be loaded.
		assertTrue(WebApp.get("/Attachment?q=remove&id=" + id).contains("Impossibile caricare attachment relativo al file " + id));
	}

	@Test
	public void paginaDellImmagine() throws Exception {
		// The alt text arrives URL-encoded and must come back HTML-escaped in the img tag.
		String page = WebApp.get("/Image?id=7&alt=Foto%20%3Cb%3E");
		assertEquals(200, WebApp.status);
		assertTrue(page.contains("<img src=\"/Attachment?q=get&amp;id=7\" alt=\"Foto &lt;b&gt;\""));
	}

	@Test
	public void feedRssDelleNotizie() throws Exception {
		String tutte = WebApp.get("/Rss?q=all");
		assertTrue(tutte.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rss version=\"2.0\"><channel><title>Serena</title>"));
		// Splitting on "<item>" yields one more part than there are items, so 4 means three items
		// here and 3 means two in the sport feed.
		assertEquals(4, tutte.split("<item>").length);
		assertTrue(tutte.indexOf("Torneo estivo") < tutte.indexOf("Vittoria in casa"));
		String sport = WebApp.get("/Rss?q=sport");
		assertEquals(3, sport.split("<item>").length);
		assertFalse(sport.contains("Mostra in centro"));
		assertTrue(sport.contains("/Index?q=object/detail&amp;p=_system_news/_a_ID/_v_903</link><guid>903</guid>"));
		assertEquals("metodo non riconosciuto", WebApp.get("/Rss?q=nessuna"));
		// Checked on a raw connection, because the Content-Type header is not part of the body.
		assertEquals("text/xml;charset=ISO-8859-1", new URL(WebApp.base + "/Rss?q=all").openConnection().getContentType());
	}

	@Test
	public void soloIPercorsiAmmessi() throws Exception {
		// Files under the template folder pass the filter, while the database script below is
		// refused.
		WebApp.get("/app/Template/metaAmbiente/image.htm");
		assertEquals(200, WebApp.status);
		WebApp.get("/app/db/schema.sql");
		assertEquals(403, WebApp.status);
	}

	/**
	 * Scans the sessions the listener tracks; the id is the JSESSIONID value.
	 */
	private static boolean attiva(String id) {
		for (HttpSession s : SerenaSessionListener.getActiveSessions())
			if (s.getId().equals(id))
				return true;
		return false;
	}

	private static String risposta(String id) {
		// The question is fetched for a session id before the answer is chosen.
		String d = TextSerenaChallenge.getInstance().getQuestionForID(id);
		String[] w = tra(d, "&quot; ", " &quot;").trim().split(" ");
		// Picks the requested word from the quoted phrase: index 0 for "la prima", 8 for
		// "penultima", otherwise 9. A penultimate word at index 8 implies a ten-word phrase, with
		// the last word at 9.
		return d.contains("la prima") ? w[0] : d.contains("penultima") ? w[8] : w[9];
	}

	@Test
	public void sessioneChiusaTogliendoLaRispostaCaptcha() throws Exception {
		WebApp.get("/Index");
		String id = null;
		// The session id is taken from the JSESSIONID cookie that /Index set.
		for (HttpCookie c : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
			if (c.getName().equals("JSESSIONID"))
				id = c.getValue();
		assertTrue(attiva(id));
		String r = risposta(id);
		WebApp.get("/Index?q=login/logout");
		assertFalse(attiva(id));
		// After logout the session's answer no longer validates. A new id, "altra", gets a fresh
		// question whose answer does validate.
		assertFalse(TextSerenaChallenge.getInstance().validateResponseForID(id, r));
		assertTrue(TextSerenaChallenge.getInstance().validateResponseForID("altra", risposta("altra")));
	}

	@Test
	public void nodoXmlRispondeAlPing() throws Exception {
		String ping = WebApp.post("/Nodo", "xml", "<serena><service name=\"ping\"/></serena>");
		// The XML is sent as the "xml" form field, and the reply names the service in upper case
		// with result 1.
		assertTrue(ping, ping.contains("<service name=\"PING\"><result><![CDATA[1]]></result>"));
		String nessuno = WebApp.post("/Nodo", "xml", "<serena><service name=\"nessuno\"/></serena>");
		// An unknown service answers with result 0 and a message, instead of an error status.
		assertTrue(nessuno, nessuno.contains("<result>0</result>") && nessuno.contains("Servizio sconosciuto"));
		String info = WebApp.post("/Nodo", "xml", "<serena><service name=\"info\"/></serena>");
		assertTrue(info.contains("Servizio sconosciuto") && !info.contains("!Servizio"));
		// A GET with no xml field is answered with a message, not an exception.
		assertTrue(WebApp.get("/Nodo").contains("Nessuna richiesta XML ricevuta"));
	}

	// lo stesso nome con spazi non sovrascrive il file caricato prima
	@Test
	public void nomeConSpaziNonSovrascriveIlPrimo() throws Exception {
		entra();
		// Both uploads use the same name with a space, through two different routes.
		String primo = tra(WebApp.multipart("/Attachment?q=upload", "nota breve.txt", "primo".getBytes("ISO-8859-1"), "title", "Prima"),
				"<idAllegato><![CDATA[", "]]>");
		String secondo = tra(WebApp.multipart("/Attachment?q=upload_pegoeditor", "nota breve.txt", "secondo".getBytes("ISO-8859-1"),
				"TIPO_FILE", "2"), "<idAllegato><![CDATA[", "]]>");
		assertEquals("nota_breve.txt", file(primo).getName());
		// The second file gets a "1" before the extension, and the first keeps its own content.
		assertEquals("nota_breve1.txt", file(secondo).getName());
		assertEquals("primo", WebApp.get("/Attachment?q=get&id=" + primo));
	}

	// a caricamento finito lo stato e' 100
	@Test
	public void statoDiUnCaricamentoFinito() throws Exception {
		carica();
		// Queried with id 1, as in caricamentoDiUnAllegato.
		assertTrue(WebApp.get("/Attachment?q=status&id=1").contains("<status><![CDATA[100]]></status>"));
	}

	// il link di una voce del feed apre la scheda della notizia
	@Test
	public void schedaDellaNotiziaDalLinkDelFeed() throws Exception {
		String feed = WebApp.get("/Rss?q=sport");
		int fine = feed.indexOf("</link><guid>903</guid>");
		// Takes the link that ends just before the guid 903 marker, back to the last "/Index"
		// before it, and unescapes "&amp;" so the query string can be requested.
		String scheda = WebApp.get(feed.substring(feed.lastIndexOf("/Index", fine), fine).replace("&amp;", "&"));
		assertTrue(scheda.contains("<th>Titolo</th><td>Torneo estivo</td>") && scheda.contains("<th>Data</th><td>10/06/2024</td>"));
	}
}
