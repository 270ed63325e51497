package eu.lordedor.serena.application.modules.report;

import static eu.lordedor.serena.application.modules.object.Archivio.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import java.net.URL;
import java.net.URLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Il modulo report dell'archivio: i pulsanti accanto all'elenco e alla scheda delle persone e i documenti
 * (Template/report/give|giveYearMonth/Persona/...) scaricati da ModuleIndex.
 */
public class ReportTest {

	@BeforeClass
	public static void avviaECrea() throws Exception {
		avvia();
		crea("Persona", "INP_nome", "Mario", "INP_cognome", "Rossi", "INP_email", "mario@example.org", "INP_eta", "42",
				"INP_data_nascita", "02/09/1980", "INP_azienda", "1");
		crea("Persona", "INP_nome", "Carlo", "INP_cognome", "Verdi", "INP_email", "carlo@example.org", "INP_eta", "43",
				"INP_data_nascita", "20/09/1980");
		crea("Persona", "INP_nome", "Luca", "INP_cognome", "Neri", "INP_email", "luca@example.org", "INP_eta", "44",
				"INP_data_nascita", "15/11/1980");
		crea("Persona", "INP_nome", "Anna", "INP_cognome", "Bianchi", "INP_email", "anna@example.org", "INP_eta", "9",
				"INP_data_nascita", "01/05/2015");
		// ModuleIndex usa i moduli del metaambiente della sessione (archivio)
		WebApp.get("/Index?q=object/list&p=Persona");
	}

	private static String report(String modulo) {
		int i = modulo.indexOf("<!-- begin module:report-->");
		return modulo.substring(i, modulo.indexOf("<!-- end module:report-->"));
	}

	// i pulsanti dipendono dal metodo e dalla classe della pagina (e dall'ID nella scheda)
	@Test
	public void pulsanti() throws Exception {
		assertTrue(report(WebApp.get("/Index?q=object/list&p=Persona")).contains(
				"href=\"ModuleIndex?q=report/giveYearMonth/CLS=Persona/DOC=nascite/DATE_ATTRIBUTE=data_nascita/TYPE=csv\""));
		assertTrue(report(WebApp.get("/Index?q=object/detail&p=Persona/_a_ID/_v_1")).contains("href=\"ModuleIndex?q=report/give/CLS=Persona/ID=1/DOC=scheda\""));
		assertEquals("<!-- begin module:report-->\n\n", report(WebApp.get("/Index?q=object/list&p=Azienda")));
	}

	// il documento di una persona, con la sua azienda; nomi di documento fuori dalla cartella rifiutati
	@Test
	public void documento() throws Exception {
		String path = "/ModuleIndex?q=report/give/CLS=Persona/ID=1/DOC=scheda";
		URLConnection c = new URL(WebApp.base + path).openConnection();
		assertEquals("application/rtf", c.getContentType());
		assertEquals("attachment; filename=scheda.rtf", c.getHeaderField("Content-Disposition"));
		String rtf = WebApp.get(path);
		assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("{\\b Scheda di Mario Rossi}\\par") && rtf.contains("Azienda: Acme Srl (Milano)\\par"));
		assertEquals("", WebApp.get("/ModuleIndex?q=report/give/CLS=Persona/DOC=.."));
		// un parametro senza valore non ferma il documento
		assertTrue(WebApp.get(path + "/nome=").contains("{\\b Scheda di Mario Rossi}\\par"));
	}

	// righe per anno e mese (anno alla prima riga dell'anno, mese alla prima del mese), anche da una data
	@Test
	public void documentoPerAnnoEMese() throws Exception {
		String path = "/ModuleIndex?q=report/giveYearMonth/CLS=Persona/DOC=nascite/DATE_ATTRIBUTE=data_nascita/TYPE=csv";
		assertEquals("Anno;Mese;Nata il;Cognome;Nome;Eta\n1980;9;02/09/1980;Rossi;Mario;42\n;;20/09/1980;Verdi;Carlo;43\n"
				+ ";11;15/11/1980;Neri;Luca;44\n2015;5;01/05/2015;Bianchi;Anna;9\n", WebApp.get(path));
		assertEquals("Anno;Mese;Nata il;Cognome;Nome;Eta\n2015;5;01/05/2015;Bianchi;Anna;9\n",
				WebApp.get(path.replace("/TYPE", "/DATE_FROM=01%5C/01%5C/2000/TYPE")));
	}
}
