/*
 * Renders an RSS feed through a template: the feed URL comes from the module's default call, and
 * the template and limits come from its default parameters. Fetched channels live in a static map
 * keyed by URL, shared by every instance. The first render creates that map and starts one
 * background thread, which re-fetches every cached URL on a fixed interval. Requests then read
 * from the map, so only the first request for a URL waits on the network.
 */
package eu.lordedor.serena.application.modules;

import com.sun.cnpi.rss.elements.Channel;
import com.sun.cnpi.rss.elements.Item;
import com.sun.cnpi.rss.elements.Rss;
import com.sun.cnpi.rss.parser.RssParser;
import com.sun.cnpi.rss.parser.RssParserException;
import com.sun.cnpi.rss.parser.RssParserFactory;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Source;

/**
 * RssModule: esempio di applicazione modulare di Serena.
 * 
 * E' sempre possibile estendere l'architettura Serena con involucri specifici per back-end esterni (come in questo caso) e selezionarli al bisogno.
 */
public class RssModule extends DefaultModule implements Runnable {

	private static final long serialVersionUID = -1458067324273294128L;

	private static final String MODULE_NAME = "rss";
	
	/**
	 * Shared by every RssModule instance and the single refresh thread: maps each feed URL to its
	 * last fetched Channel. It stays null until the first render, which creates it and starts the
	 * thread.
	 */
	private static Hashtable<String, Channel> feeds = null;
	
	/**
	 * Set in init: itemsToShow caps the rendered items, itemLength caps the description text in
	 * characters, and refreshInterval is the refresh thread's sleep in milliseconds.
	 */
	private int itemsToShow, itemLength, refreshInterval;
	
	private String feedUrl;
	
	private ActiveTemplate template = null;
	
	@Override
	public void init() throws IndexQueryException, IOException,
			RedirectException {
		super.init();
		try {
			// Parameters are read by position: 0 and 1 locate the template, 2 is the item count, 3
			// the description length, and 4 the refresh interval in seconds.
			String[] modulePars = getDefaultParameters();
			template = ActiveTemplate.load(modulePars[0], modulePars[1]);
			feedUrl = getDefaultCall();
			
			// On any failure all three values are reset together. For example, with only four
			// parameters, index 4 throws, so itemsToShow and itemLength fall back to 2 and 80 even
			// though they parsed.
			try {
				itemsToShow = new Integer(modulePars[2]).intValue();
				itemLength = new Integer(modulePars[3]).intValue();
				// Converts seconds to milliseconds, e.g. "300" gives 300000.
				refreshInterval = new Integer(modulePars[4]).intValue() * 1000;
			} catch (Exception e) {
				LogService.getInstance().error("[RssModule]-init - problems with parameters: using defaults");
				itemsToShow = 2;
				itemLength = 80;
				refreshInterval = 600000; // 10 min in millisecs
			}
			
			LogService.getInstance().debug(new StringBuilder("[RssModule] - init: url = ").append(feedUrl).append(" refreshInterval = ").append(refreshInterval).toString());
		} catch (TemplateException e) {
			// Any failure in init, whether from the template or anything else, surfaces as an
			// IndexQueryException.
			throw new IndexQueryException("[RssModule] - Errore in parametri di default");
		} catch (Exception e) {
			throw new IndexQueryException("[RssModule] - Errore generico");
		}
	}

	@Override
	protected void setUpMethods() {}
	
	private Channel getMyChannelFeed() throws MalformedURLException, IOException, RssParserException {
		// The lock on the class object ensures the map is created and the thread started only once
		// across all instances. The thread runs this instance, so its refreshInterval governs the
		// sleep for every feed.
		synchronized (RssModule.class) {
			if (feeds == null) {
				feeds = new Hashtable<String, Channel>();
				Thread t = new Thread(this, "Thread rss refresh");
				LogService.getInstance().debug("[RssModule] - fetch thread started!");
				t.start();
			}
		}
		// The first request for a URL fetches it synchronously; later requests read the copy the
		// thread keeps refreshing.
		if (!feeds.containsKey(feedUrl)) {
			feeds.put(feedUrl, refreshChannel(feedUrl));
		} else {
			LogService.getInstance().debug(new StringBuilder("[RssModule] - caching channel for ").append(feedUrl).toString());
		}
		
		return (Channel)feeds.get(feedUrl);
	}

	/**
	 * Fetches and parses the feed. On a bad URL, an I/O error or a parse error it logs and returns
	 * the fallback, so callers always get a Channel.
	 */
	private Channel refreshChannel(String channelUrl) {
		// prova a recuperare una rss feed
		try {
			RssParser parser = RssParserFactory.createDefault();
			LogService.getInstance().debug(new StringBuilder("asking rss feed from ").append(channelUrl).toString());
			Rss rss = parser.parse(new URL(channelUrl));
			LogService.getInstance().debug("rss feed received!");
			return rss.getChannel();
		} catch (MalformedURLException e) {
			LogService.getInstance().error(new StringBuilder("[RssModule] - ").append(e.toString()).toString());
			return fallbackChannel(channelUrl);
		} catch (IOException e) {
			LogService.getInstance().error(new StringBuilder("[RssModule] - ").append(e.toString()).toString());
			return fallbackChannel(channelUrl);
		} catch (RssParserException e) {
			LogService.getInstance().error(new StringBuilder("[RssModule] - ").append(e.toString()).toString());
			return fallbackChannel(channelUrl);
		}
	}

	/**
	 * Keeps the last good copy when a refresh fails; a URL never fetched successfully gets an
	 * empty Channel.
	 */
	private Channel fallbackChannel(String channelUrl) {
		Channel cached = feeds.get(channelUrl);
		if (cached == null) {
			cached = new Channel();
		}
		return cached;
	}
	
	private void refreshChannels() {
		LogService.getInstance().debug("[RssModule] - thread has awaken to refresh feed channels");
		// Iterates over a copy of the keys so request threads can add new URLs meanwhile without
		// the Hashtable's fail-fast iterator throwing.
		for (String chUrl: new ArrayList<String>(feeds.keySet())) {
			feeds.put(chUrl, refreshChannel(chUrl));
		}
	}

	
	private String parseHtml(String htmlText) {
		// Jericho's renderer turns the HTML into plain text without tags.
		Source source=new Source(htmlText);
		return source.getRenderer().toString();
	}
	
	/**
	 * Cuts the plain text at itemLength characters and appends [...]. With itemLength 80, a
	 * 120-character text becomes 80 characters plus the marker, and one of exactly 80 also gets
	 * the marker.
	 */
	private String extractDescriptionFragment(String htmlText, int length) {
		String source = parseHtml(htmlText);
		if (source.length() >= itemLength) {
			source = new StringBuilder(source.substring(0, itemLength)).append("[...]").toString();
		}
		return source;
	}
	
	@Override
	public String doMethod(String method, HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		
		
		try {
			Channel rssCh = getMyChannelFeed();
			Collection<Item> items = rssCh.getItems();
			int itemCounter = 0;
			for (Item anItem: items) {
				// Post-increment: with itemsToShow 2, counters 0 and 1 render and the third item
				// breaks out of the loop; with 0, nothing renders.
				if (itemCounter++ >= itemsToShow) {
					break;
				}
				
				// Each item takes a fresh copy of the ITEM block, fills its placeholders and
				// inserts the result before the block.
				String block = template.getBlockContent("ITEM");
				if (anItem.getDescription() != null) {
					block = block.replace("@DESCRIPTION@", CharacterReference.encode(extractDescriptionFragment(anItem.getDescription().getText(), itemLength)));
				} else {
					block = block.replace("@DESCRIPTION@", "");
				}
				block = block.replace("@LINK@", CharacterReference.encode(anItem.getLink().getText()));
				block = block.replace("@TITLE@", CharacterReference.encode(anItem.getTitle().getText()));
				// The title for @LINK-TITLE@ is not entity-encoded; instead, double quotes and two
				// further character sequences become apostrophes.
				String cleanTitle = anItem.getTitle().getText().replace("\"", "'");
				cleanTitle = cleanTitle.replace("\u00e2\u20ac\u0153", "'");
				cleanTitle = cleanTitle.replace("\u00e2\u20ac\ufffd", "'");
				block = block.replace("@LINK-TITLE@", cleanTitle);
				if (anItem.getAuthor() != null) {
					block = block.replace("@AUTHOR@", CharacterReference.encode(anItem.getAuthor().getText()));
				} else {
					block = block.replace("@AUTHOR@", "");
				}
				if (anItem.getPubDate() != null) {
					block = block.replace("@PUB_DATE@", CharacterReference.encode(anItem.getPubDate().getText()));
				}else {
					block = block.replace("@PUB_DATE@", "");
				}
				
				template.insertBeforeBlock(block, "ITEM");
			}
			
			
			// render template
			
			template.publish();
			
			return template.getContenuto();
		} catch (RssParserException e) {
			LogService.getInstance().error(new StringBuilder("[RssModule] cannot get or parse rss feed from ").append(feedUrl).toString(), e);
			// Any failure, including a null link or title, renders the EMPTY block instead of the
			// items.
			template.publishBlock("EMPTY");
			template.publish();
			return template.getContenuto();
		} catch (Exception e) {
			LogService.getInstance().error(new StringBuilder("[RssModule] cannot get or parse rss feed from ").append(feedUrl).toString(), e);
			template.publishBlock("EMPTY");
			template.publish();
			return template.getContenuto();
		}
	}

	@Override
	public void run() {
		try {
			// Refreshes at once, then every refreshInterval milliseconds; only an interrupt ends
			// the loop and the thread.
			while(true) {
				refreshChannels();
				Thread.sleep(refreshInterval);
			}
		} catch (InterruptedException e) {
			LogService.getInstance().error("[RssModule] - Thread interrotto");
		}
	}

	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}

}
