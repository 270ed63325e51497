/* Stand-in for the com.sun.cnpi.rss RSS library, served by no registry: only the members RssModule calls, parsing RSS 2.0 with the JDK XML parser. */
package com.sun.cnpi.rss.elements;

/** Testo di un elemento del feed */
public class Text {
	private final String text;

	public Text(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
