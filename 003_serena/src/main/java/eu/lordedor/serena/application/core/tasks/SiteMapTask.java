package eu.lordedor.serena.application.core.tasks;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.SerenaServlet;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.modules.menu.MenuModule;
import eu.lordedor.serena.auth.AnonymousUser;
import eu.lordedor.serena.auth.PersistenceAuthHome;
import eu.lordedor.serena.common.IoLibrary;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SiteMapTask implements Runnable
{
	/** nome del file che conterra' la sitemap */
	private static final String SITEMAP_FILE = "sitemap.xml";
	
	/** scheletro del sitemap: contiene l'element root sitemap e l'eventuale definizione di namespace */ 
	private static final String SITEMAP_SKELETON = "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sitemaps.org/schemas/sitemap/0.9 http://www.sitemaps.org/schemas/sitemap/0.9/sitemap.xsd\" />";
	
	
	/** nome del element "loc" all'interno dei tag sitemap / url*/
	private static final String LOC_TAG = "loc";
	
	/** nome del element "priority" all'interno dei tag sitemap / url */
	private static final String PRIORITY_TAG = "priority";
	
	
	/** il nome del element contenitore del url */
	private static final String URL_TAG = "url";
	
	
	/** slot del menu item per l'indirizzo della risorsa */
	private static final String MENU_ITEM_URL_SLOT = "smi_href";
	
	
	/** slot del menu item per i figli */
	private static final String MENU_ITEM_CHILDREN_SLOT = "smi_children";
	
	/** classe delle voci di menu e slot del padre */
	private static final String MENU_ITEM_CLASS = "_system_menu_item";
	private static final String MENU_ITEM_PARENT_SLOT = "smi_parent";
	
	/** prefisso delle voci fuori dal menu (MenuHrefComponent) */
	private static final String NO_MENU_PREFIX = "nomenu:";
	
	
	@Override
	public void run() 
	{
		Document siteMap = createSiteMap();
		
		try 
		{
			// The sitemap is written as sitemap.xml under ConstantsBaseLibrary.realpath. A write
			// failure is only logged.
			IoLibrary.writeTextFile(siteMap.asXML(), ConstantsBaseLibrary.realpath + "/" + SITEMAP_FILE);
		} 
		catch (IOException e) 
		{
			LogService.getInstance().error("[SITE MAP TASK] Problemi nel salvare il file " + SITEMAP_FILE, e);
		}
			
		
	}
	
	/**
	 * costruisce la sitemap
	 * @return sitemap
	 */
	private Document createSiteMap()
	{
		Document ret = null;
		try
		{
			// The skeleton is a fixed constant. If it failed to parse, ret would stay null.
			ret = DocumentHelper.parseText(SITEMAP_SKELETON);
		} 
		catch (DocumentException e) {}
		
		
		Document menuItemData = retriveMenuItemData();
		
		// priority is a running counter that goes up by one for every visited item.
		int priority = 1;
		
		Element rootInstance = null;
		if (menuItemData != null)
		{
			rootInstance = XSerenaLibrary.selectFirstDataClass(menuItemData);
		}
		
		// indirizzo assoluto del sito (registrato da SerenaServlet a ogni richiesta); prima della
		// prima richiesta non e' noto e gli indirizzi restano relativi alla radice
		String siteUrl = ConstantsBaseLibrary.getRuntimeParameter(SerenaServlet.SITE_URL_PARAMETER);
		if (siteUrl == null)
		{
			siteUrl = "";
		}
		
		// senza voci di menu la sitemap resta vuota
		if (rootInstance != null)
		{
			priority = addUrlElement(ret, rootInstance, siteUrl, priority);
			addUrlElements(ret, rootInstance, siteUrl, priority);
		}
		
		return ret;
	}
	
	/**
	 * costruisce gli elementi sitemap / url relativi al menuItem passato e tutti
	 * i figli
	 * 
	 * @param siteMap
	 * @param menuItem
	 * @param baseUrl
	 * @param priority
	 */
	private void addUrlElements(Document siteMap, Element menuItem, String baseUrl, int priority)
	{
		// The item's own entry is written by the caller. All direct children come first, and only
		// then each child's subtree. This keeps children next to their parent.
		//creo i figli del menu item di conseguenza devo aggiungere all'elenco queste entry
		Element menuItemChildContainer = menuItem.element(MENU_ITEM_CHILDREN_SLOT);
		// Items without a children slot end the recursion.
		if( null == menuItemChildContainer )
		{
		   return;
		}
		
		List<Element> menuItemChildren = menuItemChildContainer.elements();
		
		/* 
		 * quando scrivo la sitemap preferisco lasciare i figli (e non i 
		 * sottofigli) nelle vicinanze dei padri
		 */
		for(Element menuItemChild : menuItemChildren)
		{
			priority = addUrlElement(siteMap, menuItemChild, baseUrl, priority);
		}
		
		for(Element menuItemChild : menuItemChildren)
		{
			// Every child's subtree starts from the counter reached after the siblings. Values
			// returned by one recursion are not carried into the next.
			addUrlElements(siteMap, menuItemChild, baseUrl, priority);
		}
	}
	
	/**
	 * aggiunge un elemento sitemap / url relativo al menuItem indicato passato alla sitemap
	 * relativo all'attuale elemento e ritorna il valore di priorità' successivo
	 * 
	 * @param siteMap
	 * @param menuItem
	 * @param baseUrl
	 * @param priority
	 * @return
	 */
	private int addUrlElement(Document siteMap, Element menuItem, String baseUrl, int priority)
	{
		//ottengo l'indirizzo dell'attuale menu item
		String uri = menuItem.elementText(MENU_ITEM_URL_SLOT);
		// "nomenu:" precede un indirizzo vero, come in MenuHrefComponent
		if (uri != null && uri.startsWith(NO_MENU_PREFIX))
		{
			uri = uri.substring(NO_MENU_PREFIX.length());
		}
		// Null, empty and "#" hrefs get no url element, nor do the hrefs that the menu does not
		// open as pages ("folding:", "javascript:"), but they still consume a priority value.
		if( uri != null
		&&  ! uri.isEmpty()
		&& ! "#".equals(uri)
		&& ! uri.startsWith(MenuModule.FOLDING_PREFIX)
		&& ! uri.startsWith("javascript:")
		)
		{
			//ho trovato ho l'indirizzo forse per quel menu item. creo l'elemento url
			siteMap.getRootElement().add( 
					createUrlElement(baseUrl, uri, priority));
		}	
		
		// Returns the next value, so 1 gives 2.
		return ++priority;
	}
	
	
	
	/**
	 * ritorna i dati necessari alla descrizione del menu: le voci senza padre con i figli fino a
	 * MAX_MENU_DEPTH livelli, come le vede un visitatore anonimo; null se la lettura fallisce
	 * 
	 * @return
	 */
	private Document retriveMenuItemData()
	{
		int depth = 5;
		try 
		{
			depth = Integer.parseInt(ApplicationConfiguration.GetInstance().getParametro("MAX_MENU_DEPTH", "5"));
		}
		catch (NumberFormatException e) 
		{
			LogService.getInstance().warn("[SITE MAP TASK] MAX_MENU_DEPTH non e' un numero: uso 5");
		}
		
		Document query = XSerenaLibrary.createSelectQuery(MENU_ITEM_CLASS);
		Element menuItem = XSerenaLibrary.selectFirstDataClass(query);
		XSerenaLibrary.addCondition(menuItem,
				XSerenaLibrary.setIsNullCondition(DocumentHelper.createElement(MENU_ITEM_PARENT_SLOT)));
		// un livello di voci per volta: ogni livello chiede i figli nello slot smi_children
		for (int level = 1; level <= depth; level++)
		{
			XSerenaLibrary.addTarget(menuItem, "?");
			menuItem.addElement(MENU_ITEM_URL_SLOT);
			if (level < depth)
			{
				menuItem = XSerenaLibrary.addOperationSelect(
						menuItem.addElement(MENU_ITEM_CHILDREN_SLOT).addElement(MENU_ITEM_CLASS));
			}
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PersistenceAuthHome.USER_PARAM, new AnonymousUser());
		try 
		{
			return Index.getPersistence().get(query, params);
		} 
		catch (DataManagerException e) 
		{
			LogService.getInstance().error("[SITE MAP TASK] Problemi nel leggere le voci di menu", e);
			return null;
		}
	}
	
	/**
	 * ritorna un elemento <br />
	 * &lt;url&gt;<br />
	 * 	&lt;loc&gt;$baseUrl/$uri&lt;/loc&gt;<br />
	 * 	&lt;priority&gt;1/$priority&lt;/priority&gt;<br />
	 * &lt;/url&gt;<br />
	 * 
	 * da utilizzare per scrivere la sitemap
	 * 
	 * @param baseUrl
	 * @param uri
	 * @param priority
	 * @return
	 */
	private Element createUrlElement(String baseUrl, String uri, int priority)
	{
		Element ret = DocumentHelper.createElement(URL_TAG);
		
		// loc is baseUrl + "/" + uri, so "base" and "news" give "base/news".
		ret.add( 
				XmlLibrary.createCDataElement(LOC_TAG, baseUrl + "/" + uri));
		ret.add( 
				XmlLibrary.createCDataElement(PRIORITY_TAG,
						BigDecimal.ONE.divide(BigDecimal.valueOf(priority), MathContext.DECIMAL32).toPlainString()));
		
		return ret;
	}

	
	
}
