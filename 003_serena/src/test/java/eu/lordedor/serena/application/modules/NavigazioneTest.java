/*
 * Drives the navigation meta-environment end to end over HTTP. The class setup copies the data
 * tree, rewrites two files of the copy so the RSS feed and the attachments use local resources,
 * and then starts the shared embedded Tomcat through WebApp. Before each test a new CookieManager
 * gives a fresh session, and a first request selects the navigation environment. Tests check the
 * rendered HTML of menu, map, calendar, banner, directory, RSS, alias redirects, connector links,
 * option filtering, tooltip and autocomplete. The theme editor tests write the theme files inside
 * the copied tree, and the editor can only be reached after an admin login.
 */
package eu.lordedor.serena.application.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Il metaambiente "navigazione" (menu, calendario, banner, directory, rss, alias, connector, tema,
 * mappa, ajax) su una copia dell'albero dati: il tema si riscrive, il feed rss e' servito in locale.
 */
public class NavigazioneTest {

	/**
	 * Root of the temporary copy that the app serves; the tests read files under it, and the theme
	 * tests check what the editor wrote there.
	 */
	private static Path albero;

	@BeforeClass
	public static void avvia() throws Exception {
		// copiaAlbero sets the serena.webapp property that WebApp.avvia reads for the context
		// root, so it runs first, and the file rewrites below are made on the copy before the
		// server starts.
		albero = WebApp.copiaAlbero();
		// The feed body is read once from the copied tree and served unchanged, so the RSS test
		// needs no outside host.
		byte[] xml = Files.readAllBytes(albero.resolve("app/Template/rss/notizie.xml"));
		// Port 0 picks a free port; the real port is read back with getAddress().getPort() when
		// the schema text is rewritten.
		HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/notizie.xml", e -> {
			e.sendResponseHeaders(200, xml.length);
			e.getResponseBody().write(xml);
			// close() finishes the exchange after the fixed-length body has been written.
			e.close();
		});
		feed.start();
		// The database is created from schema.sql, so replacing the feed address in the schema
		// text points the RSS module at the local server above.
		sostituisci("app/db/schema.sql", "http://localhost:8080/app/Template/rss/notizie.xml",
				"http://127.0.0.1:" + feed.getAddress().getPort() + "/notizie.xml");
		// The configured attachment path is replaced by a folder inside the copy, keeping the
		// trailing slash, and the banner image is put there under the name that
		// Attachment?q=get&id=1101 is later checked to return.
		Path allegati = Files.createDirectory(albero.resolve("allegati"));
		sostituisci("app/conf/system/config_application.xml", "/tmp/serena/attachments/", allegati + "/");
		Files.copy(albero.resolve("app/Template/banner/banner_1101.png"), allegati.resolve("banner_1101.png"));
		WebApp.avvia();
	}

	/**
	 * Rewrites a file of the copy in place by plain text replacement. ISO-8859-1 maps each byte to
	 * one char and back, so every byte outside the replaced text is kept whatever the file's real
	 * encoding.
	 */
	private static void sostituisci(String file, String da, String a) throws Exception {
		Path p = albero.resolve(file);
		Files.write(p, new String(Files.readAllBytes(p), "ISO-8859-1").replace(da, a).getBytes("ISO-8859-1"));
	}

	@Before
	public void nuovaSessione() throws Exception {
		// A new default CookieManager drops the previous session cookie, and the following GET
		// opens a new session already in the navigation meta-environment.
		CookieHandler.setDefault(new CookieManager());
		WebApp.get("/Index?me=navigazione");
	}

	@Test
	public void menuConLaVoceCorrente() throws Exception {
		String home = WebApp.get("/Index");
		assertTrue(home.contains("<title>Navigazione | Serena</title>") && home.contains("<h1>Navigazione</h1>"));
		// With no item selected, the parent entry 1103 is rendered closed; asking for child 1104
		// renders the parent as selected and opened and the child as selected.
		assertTrue(home.contains("<li class=\"menu_item folding_closed\"><a id=\"voce_1103\""));
		String page = WebApp.get("/Index?q=menu/menu/ID=1104");
		assertTrue(page.contains("<li class=\"selected_menu_item folding_opened\"><a id=\"voce_1103\""));
		assertTrue(page.contains("<li class=\"selected_menu_item \"><a id=\"voce_1104\""));
		// p con _m_ aggiunge menu/call: la voce e' quella associata alla classe
		assertTrue(WebApp.get("/Index?p=Persona/_m_").contains("<li class=\"selected_menu_item \"><a id=\"voce_1105\""));
	}

	// il menu chiesto da una radice non prende il posto del menu intero
	@Test
	public void menuDaUnaRadiceNonCambiaIlMenu() throws Exception {
		// The root-limited request leaves out item 1106, yet the next plain home page lists it
		// again, so the limited menu is not kept for later pages.
		assertFalse(WebApp.get("/Index?q=menu/menu/root=1103").contains("<a id=\"voce_1106\""));
		assertTrue(WebApp.get("/Index").contains("<a id=\"voce_1106\""));
	}

	@Test
	public void mappaEMappaInversa() throws Exception {
		// ID is the node whose children are mapped, CLS is its class and SELECT is the child to
		// highlight; that child gets the selezione_mappa class and an id built from class and ID.
		String mappa = WebApp.get("/Index?q=map/map/ID=1103/CLS=_system_menu_item/SELECT=1104");
		assertTrue(mappa.contains("<em>Voce di menu</em> <a href=\"/Index?q=map/map/ID=1103/CLS=_system_menu_item\">Sezioni</a><ul>"));
		assertTrue(mappa.contains("class=\"selezione_mappa\" id=\"mappa__system_menu_item_1104\""));
		assertTrue(mappa.contains("<div class=\"mappa-attiva\">\n<!-- begin module:map-->"));
		// The inverse map starts from child 1104 and shows parent 1103 in its list.
		String inversa = WebApp.get("/Index?q=map/map-inverse/ID=1104/CLS=_system_menu_item");
		assertTrue(inversa.contains("Mappa</a><ul><li class=\"\" id=\"mappa__system_menu_item_1103\""));
		// On the home page, with no map request, the map container is rendered empty.
		assertTrue(WebApp.get("/Index").contains("<div class=\"mappa-attiva\"></div>"));
	}

	@Test
	public void calendarioConLEventoEIlCambioDiMese() throws Exception {
		// The c parameter takes month/year; the day with an event links to the Evento list
		// filtered on that date, and the previous and next months are given as c links.
		String giugno = WebApp.get("/Index?q=calendar/month&c=6/2026");
		assertTrue(giugno.contains("giugno 2026"));
		assertTrue(giugno.contains("<td>14</td><td class=\"evento\"><a href=\"?q=object/list&amp;p=Evento/_a_data_evento/_v_15-6-2026\" title=\"15/6\">15</a></td><td>16</td>"));
		assertTrue(giugno.contains("c=5/2026") && giugno.contains("c=7/2026"));
		assertTrue(WebApp.get("/Index?q=calendar/month&c=7/2026").contains("title=\"3/7\">3</a>"));
		// The December page checks the year change: the next link is month 1 of the following year
		// and the previous link is month 11 of the same year.
		String dicembre = WebApp.get("/Index?q=calendar/month&c=12/2026");
		assertTrue(dicembre.contains("c=11/2026") && dicembre.contains("c=1/2027"));
		// solo in home page
		assertTrue(WebApp.get("/Index").contains("<div class=\"calendar\">"));
		// Another method page does not render the calendar.
		assertFalse(WebApp.get("/Index?q=widget/show").contains("<div class=\"calendar\">"));
	}

	@Test
	public void bannerConLImmagine() throws Exception {
		// The banner image is linked through the Attachment servlet by id. The second request
		// checks that the servlet returns exactly the bytes copied into the attachments folder,
		// compared as ISO-8859-1 strings because WebApp decodes every response with that charset.
		assertTrue(WebApp.get("/Index").contains("<a href=\"Index?me=navigazione\"><img src=\"/Attachment?q=get&amp;id=1101\" alt=\"Banner di prova\" /></a>"));
		String png = WebApp.get("/Attachment?q=get&id=1101");
		assertEquals(new String(Files.readAllBytes(albero.resolve("allegati/banner_1101.png")), "ISO-8859-1"), png);
	}

	@Test
	public void directoryDeiValoriDellaDecodifica() throws Exception {
		// Filtering the Azienda list on one city value renders the city values as directory links,
		// and only the chosen one has the directory-li-selected class.
		String page = WebApp.get("/Index?p=Azienda/_a_citta/_v_Roma");
		assertTrue(page.contains("<li class=\"directory-li\"><a href=\"/Index?q=object/list&amp;p=Azienda/_a_citta/_v_Milano\""));
		assertTrue(page.contains("<li class=\"directory-li-selected\"><a href=\"/Index?q=object/list&amp;p=Azienda/_a_citta/_v_Roma\""));
		assertTrue(page.contains("_v_Torino"));
	}

	@Test
	public void rssDelFeedLocale() throws Exception {
		String page = WebApp.get("/Index");
		// Link, title and author come from the feed served by the local HttpServer.
		assertTrue(page.contains("<a href=\"http://localhost/articoli/1\" title=\"Primo articolo\">Primo articolo</a> <span class=\"autore\">redazione@localhost</span>"));
		// descrizione resa come testo e tagliata a 60 caratteri; al piu' 3 notizie
		assertTrue(page.contains("<br />Il primo articolo del feed: testo in HTML che il modulo rend[...]</li>"));
		// The third item is present and the fourth is absent, which fixes the number of items
		// shown.
		assertTrue(page.contains("Terzo articolo") && !page.contains("Quarto articolo"));
	}

	@Test
	public void aliasRedirige() throws Exception {
		// Each alias answers 301 with a Location from its target: the second alias contains an
		// encoded space, and an unknown alias falls back to Index.
		WebApp.get("/Index?q=alias/FUNZIONI");
		assertEquals(301, WebApp.status);
		assertEquals("Index?q=funzioni/show", WebApp.location);
		WebApp.get("/Index?q=alias/chi%20siamo");
		assertEquals("?q=object/detail&p=_system_cms_node/_a_ID/_v_1101", WebApp.location);
		WebApp.get("/Index?q=alias/nessuno");
		assertEquals("Index", WebApp.location);
	}

	@Test
	public void connettoreDelPaziente() throws Exception {
		// The connector link embeds the Paziente found by ID as URL-encoded XML in the paziente
		// parameter; without p, the link text is not rendered.
		String page = WebApp.get("/Index?q=connector/connector&p=Paziente/_a_ID/_v_1101");
		assertTrue(page.contains("href=\"/interfaccia_serena/servlet/CaricaLista?obj=Paziente&amp;paziente=%3CPaziente%3E%3CID%3E1101"));
		assertTrue(page.contains("%3Cnome%3EMario%3C%2Fnome%3E%3Ccognome%3ERossi%3C%2Fcognome%3E") && page.contains("> Adda</a>"));
		assertFalse(WebApp.get("/Index?q=connector/connector").contains("Adda"));
		// paziente non trovato: il collegamento resta, senza parametri
		assertTrue(WebApp.get("/Index?q=connector/connector&p=Paziente/_a_ID/_v_9999").contains("paziente=\"") );
	}

	@Test
	public void temaSalvatoERiletto() throws Exception {
		// The editor needs an admin session: log in first, then go back to the navigation
		// environment before opening the editor form.
		WebApp.post("/Index", "q", "login/login", "user", "admin", "pass", "admin");
		WebApp.get("/Index?me=navigazione");
		String form = WebApp.get("/ModuleIndex?q=admin/theme_edit/FORM=tema");
		assertTrue(form.contains("&lt;div id=&quot;contenuto&quot;&gt;@SEGNAPOSTO_1@") && form.contains("&lt;title&gt;@TITLE@"));
		// The form action carries the token; its &amp; entities are turned back into & before the
		// action is used as a URL.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
		assertTrue(action.find());
		String html = "<html><head><title>@TITLE@</title></head><body class=\"tema-nuovo\">@SEGNAPOSTO_1@@SEGNAPOSTO_2@</body></html>";
		// The field names follow the editor's #ID_tema#_#obj_1 pattern, one for the HTML and one
		// for the CSS, each with its type_ companion field.
		WebApp.post(action.group(1).replace("&amp;", "&"), "#ID_tema#_#obj_1.html", html, "#ID_tema#_#obj_1.css", "body { color: red; }",
				"type_#ID_tema#_#obj_1.html", "26", "type_#ID_tema#_#obj_1.css", "26");
		Path tema = albero.resolve("app/Template/metaAmbiente/standard");
		// The editor stores the template with the @SEGNAPOSTO_ placeholders renamed to @MOD_,
		// while the CSS is stored exactly as sent.
		assertEquals(html.replace("@SEGNAPOSTO_", "@MOD_"), new String(Files.readAllBytes(tema.resolve("theme.htm")), "ISO-8859-1"));
		assertEquals("body { color: red; }", new String(Files.readAllBytes(tema.resolve("theme.css")), "ISO-8859-1"));
		// Resetting the template cache makes the standard environment render from the rewritten
		// files; the new body class, the filled title and the login module show that the
		// placeholders were replaced.
		WebApp.get("/Admin?q=reset_template_cache");
		String standard = WebApp.get("/Index?me=standard");
		assertTrue(standard.contains("<body class=\"tema-nuovo\">") && standard.contains("<title>Benvenuto | Serena</title>"));
		assertTrue(standard.contains("<!-- begin module:login-->"));
	}

	@Test
	public void opzioniFiltrateDallaCitta() throws Exception {
		// Choosing a city in the INP_ controller returns XML that names the dependent INP_sede
		// select and its options for that city, after an empty first option.
		String xml = WebApp.get("/ModuleIndex?q=optionfilter/optionfilter/cls=Evento/controller=INP_citta/value=Roma");
		assertTrue(xml.contains("<target><![CDATA[INP_sede]]></target><html><![CDATA[<option value=\"\">-- sede --</option>"
				+ "<option value=\"1102\" >Roma centro</option><option value=\"1103\" >Roma Eur</option>]]></html>"));
		// With a KEY_ controller and no value, the target is KEY_sede and the empty option is
		// preselected.
		assertTrue(WebApp.get("/ModuleIndex?q=optionfilter/optionfilter/cls=Evento/controller=KEY_citta")
				.contains("<target><![CDATA[KEY_sede]]></target><html><![CDATA[<option value=\"\" selected=\"selected\">"));
	}

	@Test
	public void tooltipEAutocompletamento() throws Exception {
		// The tooltip for an identifier uses the class-specific text when the class has one, falls
		// back to the generic text otherwise, and is empty for an unknown identifier.
		String q = "/ModuleIndex?q=htmlajax/tooltip/module=widget/method=show/identifier=aiuto";
		assertEquals("Questa pagina mostra i widget", WebApp.get(q));
		assertEquals("Aiuto sulle persone", WebApp.get(q + "/cls=Persona"));
		assertEquals("Questa pagina mostra i widget", WebApp.get(q + "/cls=Azienda"));
		assertEquals("", WebApp.get(q.replace("aiuto", "nessuno")));
		// Autocomplete reads the typed text from lw: without it the answer is empty, and with it
		// each line holds the display value, a pipe and the slot value.
		String auto = "/ModuleIndex?q=htmlajax/autocomplete/cls=_system_user/slot=user_name/display1=user_user_id";
		assertEquals("Amministratore|admin\n", WebApp.get(auto + "&lw=minis"));
		assertEquals("", WebApp.get(auto));
	}

	// il visitatore non raggiunge l'editor del tema; un token gia' usato non riscrive il tema
	@Test
	public void temaNonRiscrittoDalVisitatoreNeConTokenUsato() throws Exception {
		// The current theme files are kept so the test can show they are still unchanged after
		// each write attempt.
		Path tema = albero.resolve("app/Template/metaAmbiente/standard");
		String html = new String(Files.readAllBytes(tema.resolve("theme.htm")), "ISO-8859-1");
		String css = new String(Files.readAllBytes(tema.resolve("theme.css")), "ISO-8859-1");
		// Without a login the editor answers with an empty body, and a post to it leaves theme.htm
		// as it was.
		assertEquals("", WebApp.get("/ModuleIndex?q=admin/theme_edit/FORM=tema"));
		WebApp.post("/ModuleIndex?q=admin/theme_edit/FORM=tema", "#ID_tema#_#obj_1.html", "visitatore", "#ID_tema#_#obj_1.css", "",
				"type_#ID_tema#_#obj_1.html", "26", "type_#ID_tema#_#obj_1.css", "26");
		assertEquals(html, new String(Files.readAllBytes(tema.resolve("theme.htm")), "ISO-8859-1"));
		WebApp.post("/Index", "q", "login/login", "user", "admin", "pass", "admin");
		WebApp.get("/Index?me=navigazione");
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(WebApp.get("/ModuleIndex?q=admin/theme_edit/FORM=tema"));
		assertTrue(action.find());
		String azione = action.group(1).replace("&amp;", "&");
		// The first post with the fresh token writes back the same content; replaying that token
		// is refused with Invalid token., and the files still hold the saved content.
		WebApp.post(azione, "#ID_tema#_#obj_1.html", html, "#ID_tema#_#obj_1.css", css, "type_#ID_tema#_#obj_1.html", "26",
				"type_#ID_tema#_#obj_1.css", "26");
		assertTrue(WebApp.post(azione, "#ID_tema#_#obj_1.html", "ripetuto", "#ID_tema#_#obj_1.css", "ripetuto",
				"type_#ID_tema#_#obj_1.html", "26", "type_#ID_tema#_#obj_1.css", "26").contains("Invalid token."));
		assertEquals(html, new String(Files.readAllBytes(tema.resolve("theme.htm")), "ISO-8859-1"));
		assertEquals(css, new String(Files.readAllBytes(tema.resolve("theme.css")), "ISO-8859-1"));
	}
}
