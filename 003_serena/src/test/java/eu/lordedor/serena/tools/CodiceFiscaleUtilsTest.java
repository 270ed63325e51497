package eu.lordedor.serena.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.GregorianCalendar;

import org.junit.Test;

/** il codice dimostrativo stampato da main e i controlli di codice fiscale e partita IVA */
public class CodiceFiscaleUtilsTest {

	@Test
	public void mainStampaUnCodiceValido() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			CodiceFiscaleUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String cf = buf.toString().trim();
		assertEquals("BNCLCU80P02F206C", cf);
		assertTrue(CodiceFiscaleUtils.isAValidTaxCode(cf));
		assertFalse(CodiceFiscaleUtils.isAValidTaxCode("BNCLCU80P02F206D"));
	}

	// una donna con il sesso scritto "F" ha 40 in piu' sul giorno di nascita
	@Test
	public void donnaConSessoMaiuscolo() {
		String cf = CodiceFiscaleUtils.buildCode("rossi", "maria", "F", new GregorianCalendar(1980, 8, 2), "F206");
		assertEquals("80P42", cf.substring(6, 11));
		assertTrue(CodiceFiscaleUtils.isAValidTaxCode(cf));
	}

	@Test
	public void partitaIva() {
		assertTrue(CodiceFiscaleUtils.isAValidVAT("00743110157"));
		assertFalse(CodiceFiscaleUtils.isAValidVAT("00743110158"));
	}
}
