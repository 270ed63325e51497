package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * 
 * E' la classe per conservare e gestire il template per il blocco di una riga
 * base nel selettore.
 * 
 */

public class CrmSelectorBaseRowComponent extends ObjectComponent {

	/**
	 * Template markers are replaced with plain String.replace, so every occurrence in the skeleton
	 * is filled, not only the first.
	 */
	private static final String COMPONENT_NAME = "base-row";

	private static final String LABEL = "@LABEL@";

	private static final String NAME = "@NAME@";

	private static final String VALUE = "@VALUE@";

	private static final String HELP = "@HELP@";

	private String contenuto;

	/**
	 * genera il codice di un componente BASE-ROW
	 */
	public CrmSelectorBaseRowComponent(String compPath, Element originalDom,
			String id, Element interfaceItem, Element entity,
			HttpServletRequest request) {

		super(compPath, originalDom, id, interfaceItem, entity, request,
				COMPONENT_NAME);

		contenuto = ComponentLibrary.getComponentSkeleton(getComponentsPath(),
				COMPONENT_NAME);

		String label = ComponentLibrary.getStringParam("detail",
				getInterfaceItem());

		// recupero l'eventuale help
		String help = ComponentLibrary.getStringParam("detail_help",
				getInterfaceItem());

		// The help marker is always replaced, with an empty string when detail_help is absent, so
		// the raw marker never reaches the page.
		if (help != null)
			this.contenuto = this.contenuto.replace(HELP, help);
		else
			this.contenuto = this.contenuto.replace(HELP, "");

		String theValue = getData().getText();

		// sostituiamo le virgolette e gli altri caratteri speciali HTML se
		// sono presenti
		theValue = encodeHtml(theValue);

		this.contenuto = this.contenuto.replace(LABEL, label);

		this.contenuto = this.contenuto.replace(NAME, id);

		// The value goes in last, so text taken from the data is never scanned again for the other
		// markers.
		this.contenuto = this.contenuto.replace(VALUE, theValue);
	}

	/**
	 * Escapes the five characters that are special in HTML text and attributes, e.g. a<b "x"
	 * becomes a&lt;b &quot;x&quot;. Every other character is copied unchanged.
	 */
	private static String encodeHtml(String text) {
		// The input length is only the starting capacity; each escaped character grows the output,
		// e.g. one '&' adds four characters.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String getContent() {

		return contenuto;

	}
}
