/*
 * Keeps RSS 2.0 documents as strings in XmlCache, keyed by feed name. There is one "all" feed plus
 * one feed per category read from the decoding system. The singleton builds every feed when it is
 * created, then a background thread rebuilds them each interval. XmlCache is shared between
 * request threads, which read it through Rss, and the refresh thread, which writes it. Base URLs
 * for links come from the URL of the first request.
 */
package eu.lordedor.serena.application.index;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RssCache implements Runnable {
	
	// millisecondi tra due aggiornamenti dei feed
	private static int refreshInterval=3600000;
	/**
	 * Public and read directly by Rss. Hashtable synchronises each get and put, so a reader sees
	 * either the old document for a feed or the new one.
	 */
	public Hashtable<String, String> XmlCache =null;
	private static final String CategoryDecodeClass = "10";
	private static final String FEED_ALL_NEWS = "all";
	private static final String NEWS_NUMBER = "10";
	private static final String NEWS_CLASS  = "_system_news";
	private static RssCache TheSingleton = null;
	private String BaseUrlNews = null;
	private String BaseUrlSite = null;
	
	
	
	public  static synchronized RssCache getInstance(HttpServletRequest request) {
		
		// The check runs inside a static synchronized method, so only one instance and one refresh
		// thread are ever created.
		if (TheSingleton == null) {
			TheSingleton = new RssCache();
			TheSingleton.XmlCache=new Hashtable<String, String>();
			TheSingleton.BaseUrlNews= (request.getRequestURL()+"?q=object/detail&p=_system_news/_a_ID/_v_").replace("Rss", "Index");
			TheSingleton.setBaseUrlForSite(request.getRequestURL().toString());
			
			// This first refresh is synchronous, so the first request waits until every feed has
			// been built.
			TheSingleton.refreshFeeds(); // subito un primo giro
			
			Thread t = new Thread(TheSingleton,"Thread rss feed refresh");
			LogService.getInstance().debug("[RssCache] - feed production thread started!");
			t.start();
		}
		return TheSingleton;
	}
	
	
	public void setBaseUrlForSite(String baseUrl) {
		int endIndex = baseUrl.indexOf("/",8); // 8 è la lunghezza di https://
		BaseUrlSite=baseUrl.substring(0,endIndex);
	}
	
	public void run(){
		// richiama refreshFeeds ogni refreshInterval millisecondi
		
		try {
			while (true) {
			   // The thread sleeps before refreshing because getInstance has already done the
			   // first refresh.
			   Thread.sleep(refreshInterval);
			   refreshFeeds();
			}
		}
		catch (InterruptedException e) {
			LogService.getInstance().error("[RssModule] - Thread interrotto");
			return;
		    
		}
	}
	
	/**
	 * Aggiorna le cache statiche dei feed. 
	 *
	 */
	protected void refreshFeeds() {
		// aggiorna il feed di default (tutte le news) e quelli delle singole categorie
		feedNews(FEED_ALL_NEWS);
		// If the category list cannot be read, only the "all" feed is refreshed. Entries are only
		// ever put and never removed, so feeds for categories that no longer exist stay cached.
		try {
			TreeSet<String> valueCollection = DecodingSystem.getInstance()
					.getClassAsTreeSet("it", CategoryDecodeClass);
			Iterator<String> itVal = valueCollection.iterator();
			String aVal;
			while (itVal.hasNext()) {
				aVal = itVal.next();
				feedNews(aVal);
			}
		} catch (SerenaException e) {
			// Creo un log errore ed esco.
			LogService.getInstance().error("[RssCahce]->refreshFeeds: cannot get news categories for class "+CategoryDecodeClass);
			
		}
	}
	
	/**
	 * Builds a select request on the news class, ordered by creation_date descending with rows "0"
	 * to "10", and asks for ID, title, teaser, category and creation_date. It returns the
	 * response's service element, or null.
	 */
	protected Element getNews(String feedName) throws SerenaException{
		//carica e restituisce le ultime 10 di categoria  feedName
		Element currentElement=ObjectUtils.getXserenaRequestStandardHeader("fake", "get", NEWS_CLASS);
		
		// la select alla index
		currentElement.addAttribute("operation", "select");
		currentElement.addAttribute("target", "?");
		currentElement.addAttribute("target-levels", "0");
		currentElement.addAttribute("order-by", "creation_date desc");
		
		// inserisco la condition sulla categoria
		if(!feedName.equals(FEED_ALL_NEWS)) {
			// The category condition is added only for named feeds. The "all" feed is left
			// unfiltered.
			Element condition = currentElement.addElement("condition");
			Element leaf = condition.addElement("category");
			leaf.setText(feedName);
		}
		
		// inserisco le opzioni di pagination
		currentElement.addAttribute("from", "0");
		currentElement.addAttribute("to", "10");
		
		// inserisco le colonne da selezionare.
		currentElement.addElement("ID");
		currentElement.addElement("title");
		currentElement.addElement("teaser");
		currentElement.addElement("category");
		currentElement.addElement("creation_date");
		
		try {
			Document xmlRequest = currentElement.getDocument();
			Document xmlResponse = ApplicationLibrary.getData(xmlRequest, null);
			String[] messages = {"", ""};
			int res = ConstantsXSerena.getXserenaRequestResult(xmlResponse, messages, NEWS_CLASS);
			
			// Only result codes 1 and -1 yield the service element; any other code returns null.
			if (res == 1 || res == -1) {
				return xmlResponse.getRootElement().element("service");
			} else {
				return null;
			}
			} catch (PermissionException e) {
				// Every failure, including a permission error, is logged and rethrown as a
				// SerenaException built from its toString.
				LogService.getInstance().error("[SERVLET RSS]:" + e.getMessage());
				throw new SerenaException(e.toString());
			} catch (Exception e) {
				LogService.getInstance().error("[SERVLET RSS]:" + e.getMessage());
				throw new SerenaException(e.toString());
			}
		
	}
	
	protected void feedNews(String feedName) {
		// Carica e memorizza nella cache i feed news	
		
		try{
		
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding("ISO-8859-1");
			Element currentElement = document.addElement("rss");
			currentElement.addAttribute("version", "2.0");
			currentElement = currentElement.addElement("channel");
			Element tmp = currentElement.addElement("title"); 
			
			String portalTitle = ApplicationConfiguration.GetInstance().getParametro("PORTAL_TITLE");
			String mailTo = ApplicationConfiguration.GetInstance().getParametro("MAIL_SYSTEM_ADDRESS");
			tmp.setText(portalTitle);
			
			tmp = currentElement.addElement("description");
			if(feedName.equals(FEED_ALL_NEWS))
				tmp.setText("Ultime "+NEWS_NUMBER+" notizie dal sito");
			else 
				tmp.setText("Ultime "+NEWS_NUMBER+" notizie dal sito: "+feedName);
			
			
			tmp = currentElement.addElement("link");
			tmp.setText(this.BaseUrlSite);
			
			tmp = currentElement.addElement("pubDate");
			tmp.setText(new Date().toString());
			
			tmp = currentElement.addElement("webMaster");
			tmp.setText(mailTo);
			
			tmp = currentElement.addElement("language");
			tmp.setText("it-it");
			
			// Recupero le news di classe 
			Element newsXml = getNews(feedName);
			// Inserisco tutte le news lette nel canale
						
			List<Element> theLastNews = newsXml.elements();
			// If getNews returned null, the elements() call above throws a NullPointerException.
			// It is caught at the end of the method, so the cached entry for this feed keeps its
			// earlier value.
			Iterator<Element> iter = theLastNews.iterator();
			Element aNews = null;
			
			while (iter.hasNext()) {
				aNews = iter.next();
				
				// Rows without a title element are skipped, so a feed can hold fewer items than
				// were fetched.
				if (aNews.element("title")==null) continue;
			
				Element anItem = currentElement.addElement("item");
				
				tmp = anItem.addElement("title");
				XmlLibrary.setCDATA(tmp, aNews.elementText("title"));
				tmp = anItem.addElement("description");
				XmlLibrary.setCDATA(tmp, aNews.elementText("teaser"));
				tmp = anItem.addElement("link");
				String link = this.BaseUrlNews+aNews.elementText("ID"); 
				tmp.setText(link);
				tmp = anItem.addElement("guid");
				// The guid is the bare news ID, while the link is that ID appended to the detail
				// URL built in getInstance.
				tmp.setText(aNews.elementText("ID"));
				tmp = anItem.addElement("pubDate");
				
				tmp.setText(aNews.elementText("creation_date"));
				tmp = anItem.addElement("author");
				// The author field carries the news category.
				XmlLibrary.setCDATA(tmp, aNews.elementText("category"));
				
			}
			
			// The whole document is stored only after every item has been built, so a failure
			// partway through leaves the previous entry untouched.
			this.XmlCache.put(feedName, document.asXML());
			
		} 
		catch (SerenaException e) {
			
		}
		catch (Exception e) {
			// Only exceptions other than SerenaException reach this log. A SerenaException from
			// getNews is silently dropped by the catch above.
			LogService.getInstance().error("[SERVLET RSS]:" + e.getMessage());
		
		}
	}

}
