/*
 * Tests the object module's methods over HTTP on the sample entities, using the one database
 * started by Archivio. The class setup creates three Persona records through the detail_edit form,
 * in order, and later tests refer to them as IDs 1, 2 and 3; the ADMIN session is selected again
 * before each test. Tests that change data create their own records through persona() with
 * distinct e-mail addresses, since a repeated e-mail is rejected. Archivio.get and post return
 * only the object module fragment of the page, while the ModuleIndex calls go through WebApp
 * directly and see the whole response.
 */
package eu.lordedor.serena.application.modules.object;

import static eu.lordedor.serena.application.modules.object.Archivio.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.WebApp;

import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Un metodo del modulo object per prova, via HTTP, sulle entita' di esempio (Persona, Azienda, Nota, Etichetta).
 * Persone 1 Mario Rossi, 2 Anna Bianchi, 3 Carlo Verdi; chi modifica crea le proprie.
 */
public class ObjectModuleTest {

	@BeforeClass
	public static void avviaECrea() throws Exception {
		avvia();
		// Repeated INP_etichette pairs post several values for the multi-valued label relation,
		// and INP_azienda refers to an existing Azienda by ID.
		crea("Persona", "INP_nome", "Mario", "INP_cognome", "Rossi", "INP_email", "mario@example.org", "INP_eta", "42",
				"INP_data_nascita", "02/09/1980", "INP_cliente", "on", "INP_stato", "attivo", "INP_azienda", "1", "INP_etichette", "2",
				"INP_etichette", "3");
		crea("Persona", "INP_nome", "Anna", "INP_cognome", "Bianchi", "INP_email", "anna@example.org", "INP_eta", "30",
				"INP_stato", "sospeso", "INP_azienda", "2", "INP_etichette", "1");
		// The third person gets only name, surname, e-mail and age.
		crea("Persona", "INP_nome", "Carlo", "INP_cognome", "Verdi", "INP_email", "carlo@example.org", "INP_eta", "55");
	}

	@Before
	public void amministratore() {
		// Every test runs as the logged-in administrator because the default cookie handler is set
		// back to the ADMIN manager.
		come(ADMIN);
	}

	private static String persona(String nome, String email) throws Exception {
		// Creates a person with a fixed surname and returns the ID read from the save result, so
		// each caller must pass an e-mail that no other test uses.
		return id(crea("Persona", "INP_nome", nome, "INP_cognome", "Prova", "INP_email", email));
	}

	// ordinamento, pagine, filtro in POST
	@Test
	public void elenco() throws Exception {
		String l = get("/Index?q=object/list&p=Persona");
		assertTrue(l.contains("Nuova persona"));
		// Sorting by age, descending, puts the three setup records in the order 55, 42, 30.
		l = get("/Index?q=object/list&p=Persona&page=1&order-by=eta%20DESC");
		assertTrue(l.indexOf(">Verdi<") < l.indexOf(">Rossi<") && l.indexOf(">Rossi<") < l.indexOf(">Bianchi<"));
		// With two rows per page and at least three people, page 1 of several is shown with a link
		// to page 2.
		l = get("/Index?q=object/list&p=Persona&list_page_dimension=2");
		assertTrue(l.contains("pagina 1/") && l.contains("page=2\">successiva"));
		// The POSTed KEY_ fields filter the list; the next filter on label ID 2 finds the first
		// person, who was given labels 2 and 3.
		l = post("/Index?q=object/list&p=Persona", "KEY_cognome", "bianchi", "KEY_stato", "sospeso");
		assertTrue(l.contains(">Bianchi<") && !l.contains(">Rossi<"));
		assertTrue(post("/Index?q=object/list&p=Persona", "KEY_etichette", "2").contains(">Rossi<"));
	}

	@Test
	public void filtri() throws Exception {
		String f = get("/Index?q=object/filter&p=Persona");
		// The filter form posts to the list method and offers a __FROM field for the start of the
		// birth-date range.
		assertTrue(f.contains("action=\"/Index?q=object/list&amp;p=Persona\"") && f.contains("name=\"KEY_data_nascita__FROM\""));
		assertTrue(f.contains("Nuova persona") && f.contains("con la loro azienda"));
		assertTrue(get("/Index?q=object/simplefilter&p=Persona").contains("name=\"KEY_search_all\""));
	}

	@Test
	public void dettaglio() throws Exception {
		// The detail shows the birth date in the form it was entered, the linked company name and
		// the count of labels.
		String d = get("/Index?q=object/detail&p=Persona/_a_ID/_v_1");
		assertTrue(d.contains("<td>Mario</td>") && d.contains("<td>02/09/1980</td>") && d.contains("<td>attivo</td>"));
		assertTrue(d.contains(">Acme Srl </a>") && d.contains("Etichette (2)"));
		assertTrue(d.contains("p=Persona/_a_ID/_v_1\">Modifica") && d.contains("complex_copy/CLS=Persona/ID=1\">Copia"));
	}

	// il nome dell'azienda con le virgolette resta intero nel titolo del collegamento
	@Test
	public void dettaglioConVirgolette() throws Exception {
		// The company name contains double quotes, which the link title must escape as &quot; so
		// the title is not cut short.
		String azienda = id(crea("Azienda", "INP_ragione_sociale", "Fratelli \"Bruno\""));
		String id = id(crea("Persona", "INP_nome", "Ezio", "INP_cognome", "Prova", "INP_email", "ezio@example.org", "INP_azienda", azienda));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id).contains("title=\"Fratelli &quot;"));
	}

	// inserimento, modifica, cancellazione
	@Test
	public void modifica() throws Exception {
		String id = persona("Elsa", "elsa@example.org");
		// The edit form is prefilled and uses post_save; a new form is fetched before deleting
		// because each form action carries its own token, and after post_delete the detail reports
		// the record as not found.
		String f = get("/Index?q=object/detail_edit&p=Persona/_a_ID/_v_" + id);
		assertTrue(f.contains("value=\"Elsa\"") && f.contains("value=\"post_save\""));
		assertTrue(post(azione(f), "class", "Persona", "forced_post_save", "post_save", "INP_nome", "Elisa", "INP_eta", "33")
				.contains("Operazione avvenuta correttamente"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id).contains("<td>Elisa</td>"));
		f = get("/Index?q=object/detail_edit&p=Persona/_a_ID/_v_" + id);
		assertTrue(post(azione(f), "class", "Persona", "forced_post_save", "post_delete").contains("Operazione avvenuta correttamente"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id).contains("Persona non trovata"));
	}

	@Test
	public void modificaInFinestra() throws Exception {
		String f = get("/Index?q=object/popup_detail_edit&p=Persona/_a_ID/_v_3");
		assertTrue(f.contains("value=\"Carlo\""));
		// In the popup variant a successful save answers with a script that closes the window.
		assertTrue(post(azione(f), "class", "Persona", "forced_post_save", "post_save", "INP_nome", "Carlo").contains("window.close()"));
	}

	// salvataggio AJAX con il token
	@Test
	public void salvataggioXml() throws Exception {
		// The token is cut from the action of a new Etichetta form and appended to the XML save
		// URL, which answers with an info message, the new id and a link to the record.
		String token = azione(get("/Index?q=object/detail_edit&p=Etichetta")).replaceAll(".*token=", "");
		String xml = WebApp.post("/ModuleIndex?q=object/detail_edit_xml&p=Etichetta&token=" + token, "class", "Etichetta",
				"forced_post_save", "post_save_new", "INP_nome", "via xml");
		assertTrue(xml.contains("<type><![CDATA[info]]></type><id>") && xml.contains("p=Etichetta/_a_ID/_v_"));
	}

	@Test
	public void schedaCompleta() throws Exception {
		String d = get("/Index?q=object/complex_detail/CLS=Persona/ID=1");
		assertTrue(d.contains("<td>Mario</td>") && d.contains("<td>Acme Srl</td>") && d.contains("<td>amico</td>"));
	}

	@Test
	public void modificaCompleta() throws Exception {
		// Complex forms name their fields #ID_Persona#_#obj_ followed by the record ID, a dot and
		// the slot; the label field uses a nested #ID_Etichetta# prefix with an empty id and links
		// label 1.
		String id = persona("Franco", "franco@example.org"), n = "#ID_Persona#_#obj_" + id + ".";
		String f = get("/Index?q=object/complex_detail_edit/CLS=Persona/ID=" + id);
		assertTrue(f.contains("name=\"" + n + "nome\" value=\"Franco\""));
		assertTrue(post(azione(f), n + "nome", "Franco", n + "eta", "61", n + "azienda", "2", n + "etichette.#ID_Etichetta#_#obj_.ID", "1")
				.contains("Operazione avvenuta correttamente"));
		String d = get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id);
		assertTrue(d.contains(">61</td>") && d.contains(">Rossi Spa </a>") && d.contains("Etichette (1)"));
	}

	// copia senza ID e chiave (email), salvata come nuova
	@Test
	public void copia() throws Exception {
		String f = get("/Index?q=object/complex_copy/CLS=Persona/ID=1");
		// The copy form gives the new object a generated prefix ending in _NEWOBJ., taken by regex
		// from the nome field; the name is copied and the e-mail key is left blank.
		String n = f.replaceAll("(?s).*name=\"(#ID_Persona#_#obj_obj_\\d+_NEWOBJ\\.)nome\".*", "$1");
		assertTrue(f.contains("name=\"" + n + "nome\" value=\"Mario\"") && f.contains("name=\"" + n + "email\" value=\"\""));
		String id = id(post(azione(f), n + "nome", "Maria", n + "cognome", "Rossi", n + "email", "maria@example.org"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id).contains("<td>Maria</td>"));
	}

	// modifica di piu' righe e cancellazione (post_delete)
	@Test
	public void modificaElenco() throws Exception {
		String a = persona("Gino", "gino@example.org"), b = persona("Ugo", "ugo@example.org");
		assertTrue(get("/Index?q=object/list_edit&p=Persona").contains("name=\"#ID_Persona#_#obj_" + a + ".nome\""));
		// Inline edits are keyed by each record's prefix, and post_delete with the second ID
		// deletes that row in the same post.
		String r = post("/Index?q=object/list_edit&p=Persona", "#ID_Persona#_#obj_" + a + ".eta", "70", "#ID_Persona#_#obj_" + b + ".eta", "1",
				"post_delete", b);
		assertTrue(r.contains("Modifiche salvate"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + a).contains(">70</td>"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + b).contains("Persona non trovata"));
	}

	// una riga che non si salva (email gia' usata) da' l'errore senza "Modifiche salvate"
	@Test
	public void modificaElencoConErrore() throws Exception {
		persona("Ada", "ada@example.org");
		String b = persona("Bea", "bea@example.org");
		// Giving the second person the first person's e-mail collides with an existing key, so the
		// row error is shown.
		String r = post("/Index?q=object/list_edit&p=Persona", "#ID_Persona#_#obj_" + b + ".email", "ada@example.org");
		assertTrue(r.contains("class=\"errore\"") && !r.contains("Modifiche salvate"));
	}

	// collegamento N:M
	@Test
	public void collegamenti() throws Exception {
		// p selects the Etichetta records reached from Persona 2 through persone, and a is the
		// reverse etichette relation being edited; a checked SEL_ID box marks a label already
		// linked.
		String path = "/Index?q=object/relation_edit&p=Etichetta/_m_Etichetta/_a_persone/_c_Persona/_a_ID/_v_2&a=_a_etichette/_c_Persona/_a_ID/_v_2";
		String f = get(path);
		assertTrue(f.contains("name=\"SEL_ID1\" checked=\"checked\"") && f.contains("name=\"SEL_ID2\" />"));
		assertTrue(post(path, "class", "Etichetta", "SEL_ID2", "on", "SEL_ID3", "on").contains("Operazione avvenuta correttamente"));
		String l = get("/Index?q=object/list&p=Etichetta/_a_persone/_c_Persona/_a_ID/_v_2");
		assertTrue(l.contains(">amico<") && l.contains(">collega<") && !l.contains(">fornitore<"));
	}

	// chiave doppia di una scheda cancellata; ripristino e sostituzione
	@Test
	public void ripristinoESostituzione() throws Exception {
		String id = persona("Ida", "ida@example.org");
		// A deleted person still holds its e-mail. A new record with that e-mail is refused with a
		// link to undelete the old one. Once it is undeleted, the same duplicate offers replace
		// instead, and replace overwrites the old record with the new values.
		post(azione(get("/Index?q=object/detail_edit&p=Persona/_a_ID/_v_" + id)), "class", "Persona", "forced_post_save", "post_delete");
		String doppia = crea("Persona", "INP_nome", "Irene", "INP_cognome", "Prova", "INP_email", "ida@example.org");
		assertTrue(doppia.contains("cancellata") && doppia.contains("?q=object/undelete/CLS=Persona/ID=" + id));
		assertTrue(get("/Index?q=object/undelete/CLS=Persona/ID=" + id).contains("Operazione avvenuta correttamente"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id).contains("<td>Ida</td>"));
		doppia = crea("Persona", "INP_nome", "Irene", "INP_cognome", "Prova", "INP_email", "ida@example.org");
		assertTrue(doppia.contains("?q=object/replace/ID=" + id) && !doppia.contains("undelete"));
		assertTrue(get("/Index?q=object/replace/ID=" + id).contains("Operazione avvenuta correttamente"));
		assertTrue(get("/Index?q=object/detail&p=Persona/_a_ID/_v_" + id).contains("<td>Irene</td>"));
	}

	// inserimento da ModuleIndex, risposta XML
	@Test
	public void inserimentoXml() throws Exception {
		String n = "#ID_Nota#_#obj_obj_1_NEWOBJ.";
		// object/input takes fields under a new-object prefix and answers with XML whose new_id
		// attribute is taken out by regex.
		String xml = WebApp.post("/ModuleIndex?q=object/input", n + "testo", "Telefonata", n + "data_nota", "17/12/2026", n + "persona", "1");
		String id = xml.replaceAll("(?s).*new_id=\"(\\d+)\".*", "$1");
		assertTrue(xml.contains("complex_detail_edit/CLS=Nota/ID=" + id));
		String d = get("/Index?q=object/detail&p=Nota/_a_ID/_v_" + id);
		assertTrue(d.contains("<td>Telefonata</td>") && d.contains(">Mario Rossi </a>"));
	}

	@Test
	public void decodificaACascata() throws Exception {
		// The answer builds a select named with KEY_PREFIX and TO_SLOT, listing the state values.
		String xml = WebApp.get("/ModuleIndex?q=object/create_decode_component/FROM_CLASS=Persona/FROM_SLOT=stato/FROM_VALUE=attivo"
				+ "/TO_CLASS=Persona/TO_SLOT=stato/KEY_PREFIX=KEY_/MODULE=object/METHOD=filter");
		assertTrue(xml.contains("<select name=\"KEY_stato\">") && xml.contains(">sospeso</option>"));
	}

	// selettore e lista filtrata
	@Test
	public void selettoreEListaFiltrata() throws Exception {
		// The selector's fields post to filterlist, which answers with a ul carrying the DEST id
		// and only the persons that match the typed surname text.
		String s = get("/Index?q=object/selector/CLS=Persona/DEST=elenco");
		assertTrue(s.contains("name=\"#ID_Persona#_#obj_.cognome\"") && s.contains("filterlist/CLS=Persona/DEST=elenco"));
		String xml = WebApp.post("/ModuleIndex?q=object/filterlist/CLS=Persona/DEST=elenco", "#ID_Persona#_#obj_.cognome", "bian");
		assertTrue(xml.contains("<ul class=\"filterlist\" id=\"elenco\">") && xml.contains("Bianchi Anna") && !xml.contains("Verdi"));
	}

	// filter_distribution
	@Test
	public void filtroDistribuzione() throws Exception {
		String f = get("/Index?q=object/filter_distribution&p=Persona");
		// The form posts to stat-distribution-result and offers the state values as options.
		assertTrue(f.contains("stat-distribution-result&amp;p=Persona") && f.contains("<option value=\"attivo\">"));
	}

	// la riga nuova del pulsante aggiungi si inserisce col suo form; ogni riga ha la casella elimina col proprio ID
	@Test
	public void modificaElencoRigaNuova() throws Exception {
		String a = persona("Lia", "lia@example.org");
		String f = get("/Index?q=object/list_edit&p=Persona");
		assertTrue(f.contains("name=\"post_delete\" value=\"" + a + "\""));
		// list_edit includes an empty row whose prefix has the NEWOBJ_ and number form; filling
		// that row inserts a new record in the same post.
		String n = f.replaceAll("(?s).*name=\"(#ID_Persona#_#obj_obj_NEWOBJ_\\d+#\\.)nome\".*", "$1");
		String r = post("/Index?q=object/list_edit&p=Persona", n + "nome", "Rita", n + "cognome", "Nuova", n + "email", "rita@example.org");
		assertTrue(r.contains("Modifiche salvate") && r.contains("value=\"Rita\"") && !r.contains("class=\"errore\""));
	}

	// lo stato offerto dal selettore filtra la lista (il template della lista filtrata lo carica)
	@Test
	public void listaFiltrataPerStato() throws Exception {
		String xml = WebApp.post("/ModuleIndex?q=object/filterlist/CLS=Persona/DEST=elenco", "#ID_Persona#_#obj_.stato", "sosp");
		assertTrue(xml.contains("Bianchi Anna") && !xml.contains("Rossi Mario"));
	}

	// la query dei figli di create_decode_component (relazione sd_children) porta i figli della decodifica scelta
	@Test
	public void figliDellaDecodifica() throws Exception {
		// Queries the persistence layer directly, without HTTP: the service XML selects the
		// stato_persona decode entry with a given description and, through sd_children, the
		// descriptions of its children.
		String figli = Index.getPersistence().getRealPersistence().get(DocumentHelper.parseText("<serena><service name=\"get\">"
				+ "<_system_decode operation=\"select\" target=\"?\"><condition><sd_class>stato_persona</sd_class><sd_description>sospeso</sd_description>"
				+ "</condition><sd_children><_system_decode operation=\"select\" target=\"?\"><sd_description /></_system_decode></sd_children>"
				+ "</_system_decode></service></serena>")).asXML();
		assertTrue(figli.contains("<sd_description>ferie</sd_description>") && figli.contains("<sd_description>malattia</sd_description>"));
	}

	// ripristino di una scheda che non esiste (new_id -1): errore, nessun link alla scheda -1
	@Test
	public void ripristinoDiUnaSchedaInesistente() throws Exception {
		// ID 999 does not exist; the answer reports no record found and must not link to a record
		// with id -1.
		String r = get("/Index?q=object/undelete/CLS=Persona/ID=999");
		assertTrue(r.contains("Operazione non riuscita: nessuna scheda trovata") && !r.contains("_v_-1"));
	}
}
