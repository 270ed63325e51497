/*
 * Tests the template functions and widgets that the running web app renders on test pages of the
 * "navigazione" meta environment. Setup gives the class its own copy of the data tree and starts
 * the server. Before each test a fresh CookieManager drops the session, so every test starts
 * anonymous unless it logs in. Tests fetch a page with funzioni or WebApp.get and extract single
 * values by element id with valore, which fails the test when the id is missing.
 */
package eu.lordedor.serena.application.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le funzioni registrate da Index.init nella pagina statichtml/funzioni e i widget nella pagina
 * statichtml/widget del metaambiente "navigazione".
 */
public class FunzioniTest {

	@BeforeClass
	public static void avvia() throws Exception {
		// database nuovo: le prove di altri possono cambiare la password di admin in quello condiviso
		WebApp.copiaAlbero();
		// Started after the copy, so the server reads the new tree.
		WebApp.avvia();
	}

	@Before
	public void nuovaSessione() throws Exception {
		// A new default cookie store means the previous test's session cookie is no longer sent. A
		// login in one test therefore does not carry into the next.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * query may carry extra parameters after an "&". For example, "show&x=id_42_z" becomes
	 * q=funzioni/show plus x=id_42_z.
	 */
	private static String funzioni(String query) throws Exception {
		return WebApp.get("/Index?me=navigazione&q=funzioni/" + query);
	}

	/** testo dell'elemento con l'id dato */
	private static String valore(String page, String id) {
		// Non-greedy and DOTALL: it captures from id="X"> up to the first closing span or dd,
		// across line breaks. For example, <span id="f_url">42</span> yields 42.
		Matcher m = Pattern.compile("id=\"" + id + "\">(.*?)</(span|dd)>", Pattern.DOTALL).matcher(page);
		assertTrue(id, m.find());
		return m.group(1);
	}

	@Test
	public void utenteCorrente() throws Exception {
		String anonimo = funzioni("show");
		assertEquals("false", valore(anonimo, "f_admin"));
		assertFalse(anonimo.contains("f_solo_admin"));
		// Logging in on the same cookie session turns the next page into the admin's view.
		WebApp.post("/Index", "q", "login/login", "user", "admin", "pass", "admin");
		String page = funzioni("show");
		assertEquals("admin", valore(page, "f_utente"));
		assertEquals("Amministratore", valore(page, "f_nome"));
		assertEquals("admin@localhost", valore(page, "f_email"));
		assertEquals("true", valore(page, "f_admin"));
		assertTrue(page.contains("<span id=\"f_solo_admin\">"));
	}

	@Test
	public void sistemaParametroEModulo() throws Exception {
		// With x=id_42_z, f_url shows 42, the part between id_ and _z. The checks below show that
		// markup in that part comes back escaped and that f_url is empty without x.
		String page = funzioni("show&x=id_42_z");
		assertEquals("localhost", valore(page, "f_server"));
		assertEquals("42", valore(page, "f_url"));
		assertTrue(valore(page, "f_modulo").contains("<img src=\"/Attachment?q=get&amp;id=1101\" alt=\"Banner di prova\" />"));
		assertEquals("&lt;b&gt;", valore(funzioni("show&x=id_%3Cb%3E_z"), "f_url"));
		assertEquals("", valore(funzioni("show"), "f_url"));
	}

	@Test
	public void menuNavigazioneEPercorso() throws Exception {
		String page = funzioni("show");
		String menu = valore(page, "f_menu");
		// Items 1103 and 1104 lie on the path to this page and carry the selected class, while
		// 1105 is a plain menu_item.
		assertTrue(menu.contains("<li class=\"selected_menu_item \"><a id=\"fvoce_1103\" href=\"folding:closed\">Sezioni</a>"));
		assertTrue(menu.contains("<li class=\"selected_menu_item \"><a id=\"fvoce_1104\""));
		assertTrue(menu.contains("<li class=\"menu_item \"><a id=\"fvoce_1105\""));
		assertEquals("Index?q=map/map/ID=1100/CLS=_system_menu_item", valore(page, "f_indietro"));
		assertEquals("Index?q=funzioni/show", valore(page, "f_avanti"));
		assertEquals("folding:closed", valore(page, "f_sopra"));
		assertTrue(page.contains("<dd id=\"f_trail\"><div class=\"trail\"> &gt; <span class=\"passo\">Navigazione</span> &gt; <span class=\"passo\">Sezioni</span> &gt; <span class=\"passo\">Mappa</span></div>"));
	}

	@Test
	public void campiTestoIdentificativoEScript() throws Exception {
		String page = funzioni("show");
		assertTrue(valore(page, "f_valore").contains("<input id=\"INP_nome\" type=\"text\" name=\"INP_nome\" value=\"Mario\" />"));
		assertTrue(valore(page, "f_disabilitato").contains("name=\"INP_cognome\" disabled=\"disabled\" />"));
		assertEquals("Un testo abbastanza [...]", valore(page, "f_taglio"));
		assertEquals("Navi", valore(page, "f_sotto"));
		assertEquals("Buonsera a tutti", valore(page, "f_sostituzione"));
		// Grouping and decimal separators depend on the server locale, so either "." or "," is
		// accepted at both positions.
		assertTrue(valore(page, "f_numero").matches("1[.,]234[.,]50"));
		String md5 = valore(page, "f_md5");
		assertTrue(md5.matches("[0-9a-f]{32}"));
		// MD5 of the same input always gives the same digest. A different value on a second
		// request means the hashed input changes on every request.
		assertNotEquals(md5, valore(funzioni("show"), "f_md5"));
		assertTrue(valore(page, "f_collegati").contains("registerLinkedInput('KEY_azienda','DIV_KEY_stato',"
				+ "'/ModuleIndex?q=object/create_decode_component/FROM_CLASS=Persona/FROM_SLOT=azienda/FROM_VALUE=#VALUE#/TO_CLASS=Persona/TO_SLOT=stato/"));
	}

	@Test
	public void date() throws Exception {
		String page = funzioni("show");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), valore(page, "f_oggi"));
		assertEquals("28/02/2026", valore(page, "f_data"));
		assertEquals("6 anni 6 mesi", valore(page, "f_periodo"));
	}

	@Test
	public void risultatoInCacheFinoAReloadOFme() throws Exception {
		// Every call here shares one session. f_indirizzo, computed first under /Index, is still
		// reported through ModuleIndex, while f_indirizzo_nuovo follows the current address. Only
		// fme=1 makes f_indirizzo report /ModuleIndex.
		assertTrue(valore(funzioni("show"), "f_indirizzo").endsWith("/Index"));
		String modulo = WebApp.get("/ModuleIndex?q=funzioni/show");
		assertTrue(valore(modulo, "f_indirizzo").endsWith("/Index"));
		assertTrue(valore(modulo, "f_indirizzo_nuovo").endsWith("/ModuleIndex"));
		assertTrue(valore(WebApp.get("/ModuleIndex?q=funzioni/show&fme=1"), "f_indirizzo").endsWith("/ModuleIndex"));
	}

	@Test
	public void funzioneInErroreEChiamataLasciataNellaModifica() throws Exception {
		assertEquals("abc", valore(funzioni("show"), "f_errore"));
		// In the edit view, function calls are left as their raw @FUN_...@ text instead of being
		// evaluated.
		String modifica = funzioni("complex_detail_edit");
		assertEquals("@FUN_MODULE(q=banner/show)@", valore(modifica, "f_modulo"));
		assertEquals("@FUN_TODAY(FORMAT=yyyy-MM-dd)@", valore(modifica, "f_oggi"));
	}

	@Test
	public void widgetRiscrittiNellaPagina() throws Exception {
		// Each widget attribute in the page source is turned into the markup and script calls
		// checked below.
		String page = WebApp.get("/Index?me=navigazione&q=widget/show");
		assertTrue(page.contains("id=\"div_max_w_max\" class=\"max_icon\">"));
		assertTrue(page.contains("onclick=\"toggle(this,'w_toggle','','slow');  return false;\" title=\"Mostra\">Mostra</a><div id=\"w_toggle\" style=\"display:none;\">"));
		assertTrue(page.contains("onclick=\"return ajaxSubmit(this,'w_dest',false,'ModuleIndex?q=pagina/show','',true,"));
		assertTrue(page.contains("onclick=\" return openPopup(this,'Funzioni','ModuleIndex?q=funzioni/show',600,450,true);\""));
		assertTrue(page.contains("content: 'Testo del suggerimento',\n\tposition: 'fixed',"));
		assertTrue(page.contains("url: 'ModuleIndex?q=htmlajax/tooltip/module=widget/method=show/identifier=aiuto'"));
		assertTrue(page.contains("activateAutocomplete(\"w_utente\",\"ModuleIndex?q=htmlajax/autocomplete/cls=_system_user/slot=user_name/display1=user_user_id\",true);"));
		// enabled=false: nessuna trasformazione, ma l'attributo sparisce
		assertTrue(page.contains("<div id=\"w_spento\">Non ripiegabile</div>"));
		// No widget attribute may survive in the output, whether it was transformed or disabled.
		for (String attributo : new String[] { "maximizable=", "toggable=", "ajaxable=", "popup=", "tooltip=", "autocomplete=" })
			assertFalse(attributo, page.contains(attributo));
		// The same rewriting applies when the page is fetched as a bare module through
		// ModuleIndex.
		assertTrue(WebApp.get("/ModuleIndex?q=widget/show").contains("id=\"div_max_w_max\" class=\"max_icon\">"));
	}

	// campi senza testo accanto (come li scrivono i componenti dei form) e textarea tra due testi, cambiati una volta
	@Test
	public void valoreEDisabilitazioneDeiCampiSenzaTesto() throws Exception {
		String page = funzioni("show");
		assertTrue(valore(page, "f_valore_campo").contains("name=\"INP_eta\" value=\"42\""));
		// Value 2 marks only the matching option as selected.
		assertTrue(valore(page, "f_valore_scelta").contains("<option value=\"2\" selected=\"selected\">sospeso</option>"));
		assertTrue(valore(page, "f_valore_testo").contains(">Ciao</textarea>"));
		assertTrue(valore(page, "f_disabilitato_campo").contains("disabled=\"disabled\""));
	}

	// opzioni su righe diverse, come nel markup comune, e textarea che ha gia' un testo
	@Test
	public void valoreSuSceltaARigheESuTestoGiaScritto() throws Exception {
		String page = funzioni("show");
		assertTrue(valore(page, "f_valore_righe").contains("<option value=\"2\" selected=\"selected\">azienda</option>"));
		assertTrue(valore(page, "f_valore_sostituito").contains(">nuovo</textarea>"));
	}
}
