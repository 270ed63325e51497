/*
 * Checks the object module's access rules through HTTP pages: anonymous reads without writes,
 * single-use form tokens, required and malformed fields, per-instance permissions, colleague-based
 * edit rights and the optional text captcha. Each test runs as ADMIN by default and switches
 * identity with come() when it needs another viewpoint. The class setup starts the archive once
 * and creates one Persona, Rossi, linked to company 1, which several tests expect to find or hide.
 * Data persists across tests in the class, so later checks must not assume an empty archive.
 */
package eu.lordedor.serena.application.modules.object;

import static eu.lordedor.serena.application.modules.object.Archivio.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.WebApp;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.auth.PermissionsCache;

import java.net.CookieManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le regole su cui poggiano i metodi del modulo object: permessi di classe e di istanza, token
 * monouso, campi obbligatori.
 */
public class PermessiEControlliTest {

	@BeforeClass
	public static void avviaECrea() throws Exception {
		avvia();
		// Rossi is the record the anonymous and instance-permission tests look for, so this
		// creation must happen before any test runs.
		crea("Persona", "INP_nome", "Mario", "INP_cognome", "Rossi", "INP_email", "mario@example.org", "INP_azienda", "1");
	}

	@Before
	public void amministratore() {
		// Resetting the identity before each test keeps a test that ends as ANONIMO from leaving
		// later tests without write rights.
		come(ADMIN);
	}

	@Test
	public void lAnonimoLeggeMaNonScrive() throws Exception {
		come(ANONIMO);
		String l = get("/Index?q=object/list&p=Persona");
		// The list must show the existing record but no "Nuova persona" link, so anonymous users
		// see data without the create action.
		assertTrue(l.contains(">Rossi<") && !l.contains("Nuova persona"));
		assertTrue(crea("Persona", "INP_nome", "Ada", "INP_cognome", "Neri").contains("PERMESSI NON SUFFICIENTI"));
		// Re-reading the list confirms the rejected create stored nothing, not just that an error
		// page was returned.
		assertFalse(get("/Index?q=object/list&p=Persona").contains(">Neri<"));
	}

	@Test
	public void tokenUsatoRifiutato() throws Exception {
		// One form yields one action URL with its token; reusing it verbatim for the second POST
		// is what makes the token stale.
		String azione = azione(get("/Index?q=object/detail_edit&p=Persona"));
		assertTrue(post(azione, "class", "Persona", "forced_post_save", "post_save_new", "INP_nome", "Bea", "INP_cognome", "Bassi")
				.contains("Operazione avvenuta correttamente"));
		// The identical second POST must be refused as a repeated submission, so no second Bassi
		// is saved.
		assertTrue(post(azione, "class", "Persona", "forced_post_save", "post_save_new", "INP_nome", "Bea", "INP_cognome", "Bassi")
				.contains("ripetuto in seguito alla pressione del pulsante"));
	}

	@Test
	public void campoObbligatorioMancante() throws Exception {
		assertTrue(crea("Persona", "INP_nome", "Ciro", "INP_cognome", "").contains("Alcuni campi obbligatori non sono  stati valorizzati"));
	}

	// una data che il formato non legge fa fallire il salvataggio, invece di salvare la scheda senza
	@Test
	public void dataNonValida() throws Exception {
		// The date value is deliberately unparseable; the save must fail with the bean-logic error
		// rather than drop the field and save.
		assertTrue(crea("Persona", "INP_nome", "Ciro", "INP_cognome", "Bianco", "INP_data_nascita", "31-02-19x80")
				.contains("Operazione non riuscita: generic_error [SERENA BEAN LOGIC] data non valida per data_nascita"));
	}

	// permessi propri di una scheda (e, con "propaga", della sua azienda); poi tolti
	@Test
	public void permessiDiIstanza() throws Exception {
		// Before any change, the INP_4 select has the empty option selected, so the record starts
		// with no instance-level setting.
		assertTrue(get("/Index?q=object/instance_auth_edit&p=Persona/_a_ID/_v_1").contains("name=\"INP_4\"><option value=\"\" selected"));
		String p = "/Index?q=object/instance_auth_edit&p=Persona/_a_ID/_v_1";
		// Setting INP_1 with "propagate" on applies the permission to the record and to its linked
		// company as well.
		assertTrue(post(p, "class", "Persona", "instance", "1", "INP_1", "333", "INP_4", "", "propagate", "on").contains("Operazione avvenuta"));
		assertTrue(get(p).contains("<option value=\"333\" selected=\"selected\">"));
		come(ANONIMO);
		// With the instance permission in place, the anonymous user loses the record both from the
		// list and from the detail page.
		assertTrue(get("/Index?q=object/list&p=Persona").contains("Nessuna persona trovata"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_1").contains("Persona non trovata"));
		// The company list also comes back empty, which shows the propagation reached Azienda 1.
		assertTrue(get("/Index?q=object/list&p=Azienda").contains("Nessuna azienda trovata"));
		come(ADMIN);
		// Clearing the Persona permission alone does not restore the company, so the Azienda one
		// is cleared separately below.
		post(p, "class", "Persona", "instance", "1", "INP_1", "");
		// l'esito usa il template della classe salvata, non di quella della richiesta precedente
		assertTrue(post("/Index?q=object/instance_auth_edit&p=Azienda/_a_ID/_v_1", "class", "Azienda", "instance", "1", "INP_1", "")
				.contains("p=Azienda\">Elenco"));
		come(ANONIMO);
		assertTrue(get("/Index?q=object/list&p=Persona").contains(">Rossi<"));
		// Both lists showing their records again proves that each cleared permission no longer
		// restricts anonymous reads.
		assertTrue(get("/Index?q=object/list&p=Azienda").contains(">Acme Srl<"));
	}

	/** Inserisce senza controllo dei permessi; restituisce l'ID nuovo. */
	private static String inserisci(String xml) throws Exception {
		// The XML is wrapped in a serena/session/service "set" envelope and sent to the underlying
		// persistence; the XPath reads the new_id attribute of the result element.
		return Index.getPersistence().getRealPersistence().set(DocumentHelper.parseText("<serena><session>prova</session>"
				+ "<service name=\"set\">" + xml + "</service></serena>")).valueOf("//result/@new_id");
	}

	// con i permessi dei colleghi, Modifica compare sulle etichette di "annalisa" (collega) e non su quelle di "anna"
	@Test
	public void modificaSoloSulleSchedeDeiColleghi() throws Exception {
		// The group's default permission value is what lets members act on colleagues' records;
		// its ID links the users created next.
		String redazione = inserisci("<_system_group operation=\"insert\"><group_name>Redazione</group_name>"
				+ "<group_default_permissions>321</group_default_permissions></_system_group>");
		// Both users belong to the new group, and each password equals the user name so lucia can
		// log in below.
		for (String nome : new String[] { "lucia", "annalisa" })
			inserisci("<_system_user operation=\"insert\"><user_user_id>" + nome + "</user_user_id><user_password>" + nome
					+ "</user_password><user_name>" + nome + "</user_name><user_email>" + nome + "@example.org</user_email>"
					+ "<user_groups><_system_group operation=\"insert\"><ID>" + redazione + "</ID></_system_group></user_groups></_system_user>");
		String diAnnalisa = inserisci("<Etichetta operation=\"insert\"><nome>di annalisa</nome><creation_user>annalisa</creation_user></Etichetta>");
		// The creation_user "anna" is not one of the created group members, so this label serves
		// as the non-colleague case.
		String diAnna = inserisci("<Etichetta operation=\"insert\"><nome>di anna</nome><creation_user>anna</creation_user></Etichetta>");
		// The permission cache is reset so the group inserted directly through persistence is
		// taken into account at the next check.
		PermissionsCache.resetCheck("_system_group");
		// A new cookie manager drops the ADMIN session, so the login that follows runs as lucia
		// alone.
		come(new CookieManager());
		WebApp.post("/Index", "q", "login/login", "user", "lucia", "pass", "lucia");
		assertTrue(get("/Index?q=object/detail&p=Etichetta/_a_ID/_v_" + diAnnalisa).contains(">Modifica<"));
		String scheda = get("/Index?q=object/detail&p=Etichetta/_a_ID/_v_" + diAnna);
		// The label text is asserted too, so a missing "Modifica" cannot come from a page that
		// failed to load.
		assertTrue(scheda, scheda.contains("di anna") && !scheda.contains(">Modifica<"));
	}

	/** La risposta alla domanda del captcha testuale nel form. */
	private static String risposta(String form) {
		// The phrase sits between HTML-escaped quotes in the form; the lazy group stops at the
		// first closing quote.
		Matcher frase = Pattern.compile("&quot; (.*?) &quot;").matcher(form);
		assertTrue(frase.find());
		String[] parole = frase.group(1).trim().split(" ");
		if (form.contains("Scrivi la prima")) {
			return parole[0];
		}
		if (form.contains("Scrivi la penultima")) {
			// With the fixed indices the phrase is expected to have ten words: the penultimate is
			// index 8 and the fallback, the last, is index 9.
			return parole[8];
		}
		return parole[9];
	}

	// il form apre con la domanda; risposta sbagliata o mancante: nulla salvato; giusta: salvato
	@Test
	public void captchaSulFormDiModifica() throws Exception {
		// The configuration is a shared singleton, so the finally block restores "0" and later
		// tests are not asked for a captcha.
		ApplicationConfiguration.GetInstance().setParametro("USE_CAPTCHA", "2");
		try {
			String form = get("/Index?q=object/detail_edit&p=Etichetta");
			assertTrue(form.contains("parola di questa frase") && form.contains("name=\"ahctpac\""));
			String rifiuto = post(azione(form), "class", "Etichetta", "forced_post_save", "post_save_new", "INP_nome", "sbagliata", "ahctpac", "x");
			assertTrue(rifiuto, rifiuto.contains("Riconoscimento captcha fallito"));
			// A fresh form is fetched before every POST because each action token is single-use.
			form = get("/Index?q=object/detail_edit&p=Etichetta");
			// The POST without a captcha answer is not asserted here; the list check after the
			// finally block confirms it saved nothing.
			post(azione(form), "class", "Etichetta", "forced_post_save", "post_save_new", "INP_nome", "senza");
			form = get("/Index?q=object/detail_edit&p=Etichetta");
			assertTrue(post(azione(form), "class", "Etichetta", "forced_post_save", "post_save_new", "INP_nome", "giusta",
					"ahctpac", risposta(form)).contains("Operazione avvenuta correttamente"));
		} finally {
			ApplicationConfiguration.GetInstance().setParametro("USE_CAPTCHA", "0");
		}
		String l = get("/Index?q=object/list&p=Etichetta");
		// Only the label submitted with the correct answer appears; the wrong and missing answers
		// left no record.
		assertTrue(l.contains(">giusta<") && !l.contains(">sbagliata<") && !l.contains(">senza<"));
	}
}
