package eu.lordedor.serena.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J93: il codice dimostrativo stampato da main e i controlli di codice fiscale e partita IVA */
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

	@Test
	public void partitaIva() {
		assertTrue(CodiceFiscaleUtils.isAValidVAT("00743110157"));
		assertFalse(CodiceFiscaleUtils.isAValidVAT("00743110158"));
	}
}
