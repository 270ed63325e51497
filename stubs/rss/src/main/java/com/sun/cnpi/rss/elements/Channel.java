/* Stand-in for the com.sun.cnpi.rss RSS library, served by no registry: only the members RssModule calls, parsing RSS 2.0 with the JDK XML parser. */
package com.sun.cnpi.rss.elements;

import java.util.Collection;

/** Canale del feed; un canale creato senza feed non ha notizie (null) */
public class Channel {
	private Collection<Item> items;

	public Channel() {
	}

	public Channel(Collection<Item> items) {
		this.items = items;
	}

	public Collection<Item> getItems() {
		return items;
	}
}
