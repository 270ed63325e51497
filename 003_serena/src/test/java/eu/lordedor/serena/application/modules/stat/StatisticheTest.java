package eu.lordedor.serena.application.modules.stat;

import static eu.lordedor.serena.application.modules.object.Archivio.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Il modulo stat dell'archivio: moduli, distribuzioni e serie temporali sulle persone, con i grafici PNG
 * di JFreeChart serviti da DisplayChart. Persone: Rossi (attivo, Acme di Milano), Bianchi (sospesa, Rossi
 * Spa di Roma), Verdi (attivo, senza azienda).
 */
public class StatisticheTest {

	private static final String STATO = "#ID_Persona#_#obj_.stato", CITTA = "#ID_Persona#_#obj_.azienda.#ID_Azienda#_#obj_.citta";

	@BeforeClass
	public static void avviaECrea() throws Exception {
		avvia();
		crea("Persona", "INP_nome", "Mario", "INP_cognome", "Rossi", "INP_email", "mario@example.org", "INP_eta", "42",
				"INP_data_nascita", "02/09/1980", "INP_stato", "attivo", "INP_azienda", "1");
		crea("Persona", "INP_nome", "Anna", "INP_cognome", "Bianchi", "INP_email", "anna@example.org", "INP_eta", "9",
				"INP_data_nascita", "01/05/2015", "INP_stato", "sospeso", "INP_azienda", "2");
		crea("Persona", "INP_nome", "Carlo", "INP_cognome", "Verdi", "INP_email", "carlo@example.org", "INP_eta", "55",
				"INP_data_nascita", "10/11/1969", "INP_stato", "attivo");
	}

	@Before
	public void amministratore() {
		come(ADMIN);
	}

	/** Il PNG del primo grafico della pagina, come lo chiede il browser nella stessa sessione. */
	private static String grafico(String pagina) throws Exception {
		Matcher m = Pattern.compile("<img src=\"DisplayChart\\?filename=([^\"]+)\"").matcher(pagina);
		assertTrue(m.find());
		return WebApp.get("/DisplayChart?filename=" + m.group(1));
	}

	// gli attributi da scegliere e la condizione del filtro dell'elenco
	@Test
	public void moduloDellaDistribuzione() throws Exception {
		String f = WebApp.get("/Index?q=stat/distribution/CLS=Persona");
		assertTrue(f.contains("name=\"" + STATO + "\" value=\"on\" /> Stato") && f.contains("name=\"" + CITTA + "\""));
		f = WebApp.post("/Index?q=stat/distribution/CLS=Persona", "KEY_cognome", "rossi");
		assertTrue(f.contains("name=\"condition\" value=\"&lt;condition&gt;&lt;cognome operator=&quot;like&quot;&gt;rossi&lt;/cognome&gt;"));
	}

	// quante persone per valore (o coppia di valori), a torta o a barre, anche filtrate dalla condizione
	@Test
	public void distribuzioni() throws Exception {
		String d = WebApp.post("/Index?q=stat/distribution-build/CLS=Persona", STATO, "on", "graph_type", "pie");
		assertTrue(d.contains("<tr><td>attivo</td><td>2</td></tr><tr><td>sospeso</td><td>1</td></tr>"));
		assertTrue(grafico(d).startsWith("\u0089PNG"));
		d = WebApp.post("/Index?q=stat/distribution-build/CLS=Persona", STATO, "on", CITTA, "on", "graph_type", "bar");
		assertTrue(d.contains("<td>attivo</td><td>Milano</td><td>1</td>") && d.contains("<td>attivo</td><td>Non Selezionato</td><td>1</td>")
				&& d.contains("<td>sospeso</td><td>Roma</td><td>1</td>"));
		assertTrue(grafico(d).startsWith("\u0089PNG"));
		d = WebApp.post("/Index?q=stat/distribution-build/CLS=Persona", STATO, "on", CITTA, "on", "aggrega", "non_aggrega");
		assertEquals(3, d.split("<img ").length);
		d = WebApp.post("/Index?q=stat/distribution-build/CLS=Persona", STATO, "on", "condition", "<condition><cognome>Verdi</cognome></condition>");
		assertTrue(d.contains("<tr><td>attivo</td><td>1</td></tr></tbody>"));
	}

	// un attributo dall'indirizzo; i numeri in ordine di valore (9 prima di 42)
	@Test
	public void distribuzioneDiretta() throws Exception {
		String d = WebApp.get("/Index?q=stat/direct-distribution-build/CLS=Persona/ATTR=eta");
		assertTrue(d.contains("<tr><td>9</td><td>1</td></tr><tr><td>42</td><td>1</td></tr><tr><td>55</td><td>1</td></tr>"));
		assertTrue(grafico(d).startsWith("\u0089PNG"));
	}

	// la data scelta nel modulo e i valori da tracciare
	@Test
	public void serieTemporale() throws Exception {
		String f = WebApp.get("/Index?q=stat/timeseries/CLS=Persona");
		assertTrue(f.contains("name=\"date\" value=\"#ID_Persona#_#obj_.data_nascita\"") && f.contains("name=\"#ID_Persona#_#obj_.eta\""));
		String s = WebApp.post("/Index?q=stat/timeseries-build/CLS=Persona", "date", "#ID_Persona#_#obj_.data_nascita", "#ID_Persona#_#obj_.eta", "on");
		assertTrue(grafico(s).startsWith("\u0089PNG"));
	}
}
