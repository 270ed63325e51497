/*
 * Redirects standard output into a buffer while persistence.Test.main runs, then counts how many
 * times the printed text contains the Lettura_Fattura insert prefix, expecting exactly 27.
 */
package eu.lordedor.serena.persistence;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** persistence.Test.main stampa le 27 insert di Lettura_Fattura */
public class TestMainTest {

	@Test
	public void mainStampaLeInsert() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			eu.lordedor.serena.persistence.Test.main(new String[0]);
		} finally {
			// Restored in finally so that later tests still print to the real console even when
			// main throws.
			System.setOut(out);
		}
		String s = buf.toString();
		// The limit -1 keeps trailing empty pieces, so n matches always give n+1 pieces: for
		// example, two inserts with the second at the very end split into three pieces, and 3 - 1
		// = 2.
		assertEquals(27, s.split("insert into `Lettura_Fattura`", -1).length - 1);
	}
}
