/*
 * Pie section labels for JFreeChart that, after building the label text, turn the marker "/@/@"
 * into " - " and "@val@" into a space.
 */
package eu.lordedor.serena.application.modules.stat.builder;

import java.text.AttributedString;
import java.text.MessageFormat;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

public class CustomPieSectionLabelGenerator extends StandardPieSectionLabelGenerator {

	private static final long serialVersionUID = 1L;
    
	public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
            AttributedString result = null;
		if (dataset != null) {

			// Key and value are joined and the value is cut to a long: key "A/@/@B" with value
			// 12.7 gives "A - B - 12".
			result = new AttributedString((key.toString()+" - "+dataset.getValue(key).longValue())
					.replace("/@/@"," - ").replace("@val@", " "));

		}
		return result;
	}

	public String generateSectionLabel(PieDataset dataset, Comparable key) {
		String result = null;
		if (dataset != null) {
			
			// The pattern slots receive the key, the formatted value and the percentage from
			// createItemArray.
			result = MessageFormat.format("{0} = {1} ({2})", createItemArray(dataset, key));

		}
                return result.replace("/@/@"," - ").replace("@val@", " ");
	}

}
