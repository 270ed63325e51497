/* Stand-in for the com.sun.cnpi.rss RSS library, served by no registry: only the members RssModule calls, parsing RSS 2.0 with the JDK XML parser. */
package com.sun.cnpi.rss.elements;

/** Una notizia del canale: i campi assenti dal feed valgono null */
public class Item {
	private final Text title;
	private final Text link;
	private final Text description;
	private final Text author;
	private final Text pubDate;

	public Item(Text title, Text link, Text description, Text author, Text pubDate) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.author = author;
		this.pubDate = pubDate;
	}

	public Text getTitle() {
		return title;
	}

	public Text getLink() {
		return link;
	}

	public Text getDescription() {
		return description;
	}

	public Text getAuthor() {
		return author;
	}

	public Text getPubDate() {
		return pubDate;
	}
}
