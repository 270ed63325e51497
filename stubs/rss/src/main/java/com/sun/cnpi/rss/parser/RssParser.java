/* Stand-in for the com.sun.cnpi.rss RSS library, served by no registry: only the members RssModule calls, parsing RSS 2.0 with the JDK XML parser. */
package com.sun.cnpi.rss.parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.cnpi.rss.elements.Channel;
import com.sun.cnpi.rss.elements.Item;
import com.sun.cnpi.rss.elements.Rss;
import com.sun.cnpi.rss.elements.Text;

/** Legge un feed RSS 2.0: rss/channel/item con title, link, description, author, pubDate */
public class RssParser {

	public Rss parse(URL url) throws IOException, RssParserException {
		Document doc;
		InputStream in = url.openStream();
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new RssParserException("Feed non valido: " + url, e);
		} finally {
			in.close();
		}
		Element root = doc.getDocumentElement();
		NodeList channels = root.getElementsByTagName("channel");
		if (!"rss".equals(root.getTagName()) || channels.getLength() == 0) {
			throw new RssParserException("Non e' un feed RSS: " + url, null);
		}
		NodeList nodes = ((Element) channels.item(0)).getElementsByTagName("item");
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			items.add(new Item(text(e, "title"), text(e, "link"), text(e, "description"), text(e, "author"), text(e, "pubDate")));
		}
		return new Rss(new Channel(items));
	}

	/* testo del primo discendente name, null se manca */
	private static Text text(Element parent, String name) {
		NodeList l = parent.getElementsByTagName(name);
		if (l.getLength() == 0) {
			return null;
		}
		return new Text(l.item(0).getTextContent());
	}
}
