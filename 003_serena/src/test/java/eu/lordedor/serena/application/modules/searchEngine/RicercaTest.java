package eu.lordedor.serena.application.modules.searchEngine;

import static eu.lordedor.serena.application.modules.object.Archivio.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Il modulo search dell'archivio, sull'indice Lucene che ObjectIndexer aggiorna a ogni salvataggio e
 * cancellazione (voci index delle interfacce di Persona e Nota).
 */
public class RicercaTest {

	@BeforeClass
	public static void avviaArchivio() throws Exception {
		avvia();
	}

	@Before
	public void amministratore() {
		come(ADMIN);
	}

	private static String cerca(String... coppie) throws Exception {
		return WebApp.post("/Index?q=search/fetch", coppie);
	}

	// trovata dopo il salvataggio, col nuovo testo dopo la modifica, sparita dopo la cancellazione
	@Test
	public void indiceAggiornatoAiSalvataggi() throws Exception {
		String id = id(crea("Nota", "INP_testo", "Telefonata per il preventivo"));
		String r = cerca("SearchQuery", "preventivo");
		assertTrue(r.contains("<a href=\"?q=object/detail&amp;p=Nota/_a_ID/_v_" + id + "\">Telefonata per il preventivo</a>"));
		assertTrue(r.contains("Testo: Telefonata per il <strong>preventivo</strong>"));
		String f = get("/Index?q=object/detail_edit&p=Nota/_a_ID/_v_" + id);
		post(azione(f), "class", "Nota", "forced_post_save", "post_save", "INP_testo", "Telefonata per il contratto");
		assertTrue(cerca("SearchQuery", "preventivo").contains("Nessun risultato"));
		assertTrue(cerca("SearchQuery", "contratto").contains("1 risultati"));
		f = get("/Index?q=object/detail_edit&p=Nota/_a_ID/_v_" + id);
		post(azione(f), "class", "Nota", "forced_post_save", "post_delete");
		assertTrue(cerca("SearchQuery", "contratto").contains("Nessun risultato"));
	}

	// risultati di ogni tipo o di un tipo; senza POST vale l'ultima ricerca della sessione
	@Test
	public void risultatiPerTipo() throws Exception {
		crea("Persona", "INP_nome", "Bruno", "INP_cognome", "Lanzi", "INP_email", "bruno@example.org");
		crea("Nota", "INP_testo", "Richiamare Lanzi domani");
		String r = cerca("SearchQuery", "lanzi");
		assertTrue(r.contains("2 risultati") && r.contains("(persona, ") && r.contains("(nota, "));
		r = cerca("SearchQuery", "lanzi", "type", "nota");
		assertTrue(r.contains("1 risultati") && !r.contains("(persona, "));
		assertTrue(WebApp.get("/Index?q=search/list&page=1").contains("1 risultati"));
	}

	// l'indice azzerato si riempie di nuovo dalle classi di SEARCHENGINE_INDEXABLE_CLASSES
	@Test
	public void reindicizzazioneDallAmministrazione() throws Exception {
		crea("Persona", "INP_nome", "Ugo", "INP_cognome", "Fumagalli", "INP_email", "ugo@example.org");
		WebApp.get("/Admin?q=reset_search_engine");
		assertTrue(cerca("SearchQuery", "fumagalli").contains("Nessun risultato"));
		assertTrue(WebApp.get("/Admin?q=reindex_search_engine").contains("correttamente</h2><p>Persona</p>"));
		assertTrue(cerca("SearchQuery", "fumagalli").contains("1 risultati"));
		assertFalse(cerca("SearchQuery", "fumagalli", "type", "nota").contains("1 risultati"));
	}

	// con piu' di una pagina di risultati il link "successiva" della pagina porta alla seconda
	@Test
	public void paginaSuccessivaDeiRisultati() throws Exception {
		for (int i = 0; i < 21; i++) {
			crea("Nota", "INP_testo", "Promemoria " + i);
		}
		String r = cerca("SearchQuery", "promemoria");
		assertTrue(r.contains("21 risultati, pagina 1/2"));
		String successiva = r.replaceAll("(?s).*<a href=\"([^\"]*)\">successiva</a>.*", "$1").replace("&amp;", "&");
		assertTrue(WebApp.get("/Index" + successiva).contains("21 risultati, pagina 2/2"));
	}
}
