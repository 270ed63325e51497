/*
 * Checks that HtmlToPdfConverter turns an HTML fragment, styled by a CSS file, into a PDF whose
 * page text can be read back. A display:none rule from the stylesheet hides its element. An inline
 * display:none is dropped when setRemoveDisplayNone(true) is set, so that paragraph shows.
 */
package eu.lordedor.serena.application.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HtmlToPdfConverterTest {

	// frammento e CSS da file; la regola display:none del CSS nasconde, quella nel frammento si toglie
	@Test
	public void frammentoConCss() throws Exception {
		File css = File.createTempFile("stile", ".css");
		Files.write(css.toPath(), "h1 { color: #a00; font-size: 24pt } .nascosto { display: none }".getBytes());
		HtmlToPdfConverter convertitore = new HtmlToPdfConverter();
		convertitore.setCss(css);
		convertitore.setHtmlContent("<h1>Relazione</h1><p>Testo del documento</p><p class=\"nascosto\">invisibile</p>"
				+ "<p style=\"display:none\">riapparso</p>");
		// With this flag the inline style on the last paragraph goes, so "riapparso" must appear,
		// while the .nascosto rule from the CSS file still hides "invisibile".
		convertitore.setRemoveDisplayNone(true);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		convertitore.convert(pdf);
		// Only page 1 is read, so the asserts rely on the short fragment fitting on one page.
		String testo = new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
		assertTrue(testo, testo.contains("Relazione") && testo.contains("Testo del documento") && testo.contains("riapparso"));
		assertFalse(testo.contains("invisibile"));
	}
}
