/*
 * Tests the archive's Excel import over HTTP. Each test switches to the ADMIN session that
 * Archivio logged in, builds an .xls workbook in memory with Apache POI, and uploads it as the
 * attachment with id 1000. It then runs import 1000 for one class and checks the message and the
 * resulting object list. carica calls prepare before every multipart upload. All tests share one
 * database, so records imported by one test remain for the others.
 */
package eu.lordedor.serena.application.modules.fileimport;

import static eu.lordedor.serena.application.modules.object.Archivio.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lordedor.serena.application.index.WebApp;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Il modulo import dell'archivio: l'importazione 1000 (schema.sql) legge l'allegato 1000, sostituito da un
 * caricamento con id_attachment=1000, con RigheExcelFileImportProcessor.
 */
public class ImportazioneTest {

	private static final String IMPORTA = "/Index?q=import/excel/ID=1000/CLS=Persona";

	@BeforeClass
	public static void avviaArchivio() throws Exception {
		// Runs once per class; the ADMIN session logged in here is the one each test selects again
		// with come(ADMIN).
		avvia();
	}

	private static void carica(String nome, byte[] dati) throws Exception {
		// The id_attachment field makes the upload replace attachment 1000, which is the file
		// import 1000 reads.
		WebApp.get("/Attachment?q=prepare");
		WebApp.multipart("/Attachment?q=upload", nome, dati, "title", "Persone", "id_attachment", "1000");
	}

	/** Un foglio: intestazione e tre persone (eta' numerica, una data di nascita come data) */
	private static byte[] foglio() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("Persona");
		HSSFCellStyle data = wb.createCellStyle();
		// This style is set only on the Date cells written below.
		data.setDataFormat((short) 14);
		// Row 0 is the header naming the Persona slots. Numbers are Doubles so they become numeric
		// cells. Only the first person has a birth date, so the other rows are one cell shorter.
		Object[][] righe = { { "nome", "cognome", "email", "eta", "data_nascita" },
				{ "Luca", "Neri", "luca@example.org", 28d, new SimpleDateFormat("dd/MM/yyyy").parse("03/04/1996") },
				{ "Sara", "Gialli", "sara@example.org", 35d }, { "Paolo", "Blu", "paolo@example.org", 61d } };
		for (int r = 0; r < righe.length; r++) {
			HSSFRow riga = s.createRow(r);
			for (int c = 0; c < righe[r].length; c++) {
				HSSFCell cella = riga.createCell(c);
				// Each value is written according to its type: a Double as a number, a Date with
				// the date style, and anything else as a string.
				if (righe[r][c] instanceof Double)
					cella.setCellValue((Double) righe[r][c]);
				else if (righe[r][c] instanceof Date) {
					cella.setCellValue((Date) righe[r][c]);
					cella.setCellStyle(data);
				} else
					cella.setCellValue((String) righe[r][c]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	// le tre righe diventano tre persone; la seconda importazione urta le e-mail gia' presenti
	@Test
	public void righeImportate() throws Exception {
		come(ADMIN);
		carica("persone.xls", foglio());
		// Three data rows give 3 imported rows; the list then shows the age in a numeric cell and
		// the birth date formatted dd/MM/yyyy.
		assertTrue(WebApp.get(IMPORTA).contains("Importazione 1000 riuscita: Importate 3 righe in Persona"));
		String l = get("/Index?q=object/list&p=Persona");
		assertTrue(l.contains(">Neri<") && l.contains(">Gialli<") && l.contains(">Blu<") && l.contains("(3 elementi"));
		assertTrue(l.contains("<td class=\"numero\">28</td><td>03/04/1996</td>"));
		String r = WebApp.get(IMPORTA);
		assertTrue(r.contains("Impossibile importare il file") && !r.contains("riuscita"));
	}

	// la cella vuota prima dell'ultima piena lascia il valore che segue nella sua colonna
	@Test
	public void cellaVuotaInMezzoAllaRiga() throws Exception {
		come(ADMIN);
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("Azienda");
		HSSFRow intestazione = s.createRow(0);
		intestazione.createCell(0).setCellValue("citta");
		intestazione.createCell(1).setCellValue("ragione_sociale");
		// Row 1 has only column 1, so its column 0 does not exist as a cell at all; the import
		// still puts the value under ragione_sociale.
		s.createRow(1).createCell(1).setCellValue("Verdi Snc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		carica("aziende.xls", out.toByteArray());
		assertTrue(WebApp.get("/Index?q=import/excel/ID=1000/CLS=Azienda").contains("Importazione 1000 riuscita: Importate 1 righe in Azienda"));
		assertTrue(get("/Index?q=object/list&p=Azienda").contains(">Verdi Snc<"));
	}

	// un file che non e' un foglio Excel; un'importazione che non c'e'
	@Test
	public void fileNonLeggibileEImportazioneAssente() throws Exception {
		come(ADMIN);
		carica("finto.xls", "non sono un foglio".getBytes("ISO-8859-1"));
		String r = WebApp.get(IMPORTA);
		// The message carries POI's header error, and the import step is never reached; an unknown
		// import ID gives its own message.
		assertTrue(r.contains("Impossibile leggere il file: Errore lettura file excel:Invalid header signature"));
		assertFalse(r.contains("Impossibile importare"));
		assertTrue(WebApp.get("/Index?q=import/excel/ID=999/CLS=Persona").contains("Importazione non trovata"));
	}
}
