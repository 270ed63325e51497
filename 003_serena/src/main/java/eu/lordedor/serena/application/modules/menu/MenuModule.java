/*
 * Serves the menu. init builds a PageComposer around a MenuComponentCreator and reads MENU_STYLE,
 * so it must run before doMethod. doMethod loads the menu tree, caches it, marks the current item
 * and its ancestors as selected on a copy, prunes that copy when the style is "drupal", and
 * renders it. Every request works on a clone made by setUpSelectedItems, so selection marks and
 * pruning never reach the cached tree.
 */
package eu.lordedor.serena.application.modules.menu;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class MenuModule extends DefaultModule {

	private static final long serialVersionUID = 8256538213382859987L;

	private static final String TEMPLATE_NAME = "TPL";
	private static final String DEFAULT_MODULE_NAME="menu"; 
	private static final String CLASS_NAME = "menu";
	private static final String MENU_METHOD = "menu";
	
	private static final String TAG_SHOW = "@tag_sm_show@";
	private static final String TAG_NAME = "@tag_name@";
	
	private static final String ASSOCIATO_A_TAG = "smi_association";
	private static final String XPATH_MENU_ITEMS = "//_system_menu_item";
	private static final String ID_TAG = "ID";


	public static final String SELECTED_TAG = "selected";
	public static final String SMI_CHILDREN_TAG = "smi_children";
	public static final String SMI_HREF_TAG = "smi_href";

	public static final String FOLDING_TAG = "folding";
	public static final String FOLDING_PREFIX = "folding:";
	public static final String FOLDING_OPEN = "open";
	public static final String FOLDING_CLOSED = "closed";

	public static final String FOLDING_OPENED_CLASS = "folding_opened";
	public static final String FOLDING_CLOSED_CLASS = "folding_closed";
	
	private static final String ROOT_PARAMETER = "root";
	

	private LogService log = LogService.getInstance();

	private PageComposer pageComposer;
	/**
	 * Holds the tree from the last load without a root parameter. It is shared by later requests
	 * to this module instance, and each of them reads it only through a clone.
	 */
	private Element cachedData;
	
	/**
	 * Falls back to "default" when MENU_STYLE can't be read; only the value "drupal" changes the
	 * rendering.
	 */
	private String style="default";

	@Override
	public void init() throws IndexQueryException, IOException, RedirectException {
		super.init();
		MenuComponentCreator componentCreator = createComponentCreator();
		pageComposer = createPageComposer(componentCreator);
		
		try{
			style=ApplicationConfiguration.GetInstance().getParametro("MENU_STYLE");
		}catch(SerenaException e){
			style="default";
		}
	}

	@Override
	protected void setUpMethods() {
	}

	protected MenuComponentCreator createComponentCreator() {
		return new MenuComponentCreator(this.getName(), "");
	}

	protected PageComposer createPageComposer(MenuComponentCreator cCreator) {
		return new PageComposer(cCreator);
	}

	@Override
	public String doMethod(String method, HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		String ret = null;

		Element workingData = getCachedData();
		
		try {
			// On the first request workingData is still null, so for methods other than menu no ID
			// can be found from the p parameter until the tree has been cached.
			String id = retrieveId(method, request, workingData);
			
			String root=getMethodParameter(request, MENU_METHOD, ROOT_PARAMETER, false);
			
			String tName = getMethodParameter(request, MENU_METHOD, TEMPLATE_NAME, false);
			// Without a TPL parameter the template named "menu" is used.
			if(tName == null) tName = MENU_METHOD;

			DefaultTemplate template = TemplateFactory
					.getTemplate(MENU_METHOD, getName(), tName);
			
			// The placeholders are replaced in the template before both the data query and the
			// rendering use it.
			String contenuto = template.getContenuto();
			contenuto = contenuto.replace(TAG_SHOW, getShow());
			contenuto = contenuto.replace(TAG_NAME, getName());
			template.setContenuto(contenuto);

			// The tree is reloaded when nothing is cached or an explicit root is requested. Only a
			// tree loaded without a root is cached, so later requests without a root reuse it.
			if(workingData==null || root!=null){
				
				// A missing root uses the module's configured menu item, and an unparsable root
				// gives -1; the int is turned into a String for the query.
				Document dataQuery = createDataQuery(request, template, retrieveRoot(root)+"");
				workingData = ApplicationLibrary.getData(dataQuery,request).getRootElement();
				// The menu items are read from under the "service" element of the returned data.
				workingData = workingData.element("service");
				
				// a root item without a real link is replaced by its children
				Element rootItem = (Element) workingData
				.selectSingleNode("./_system_menu_item");
				
				if (rootItem != null
						&& (rootItem.elementText("smi_href") == null
						|| rootItem.elementText("smi_href").equals("")
						|| rootItem.elementText("smi_href").equals("#"))) {
					
					// The children are collected before the root item is removed. They are then
					// detached and appended to the root's parent in their original order, so they
					// become top-level items.
					Vector<Element> figli = new Vector<Element>();
					for (Element el : 
						(List<Element>)(List) rootItem.selectNodes("./smi_children/_system_menu_item")) {
						
						figli.add(el);
					}

					Element parentElement = rootItem.getParent();
					parentElement.remove(rootItem);
					for (Element el : figli) {
						el.detach();
						parentElement.add(el);
					}
				}
				
				// Folding elements are added before caching, so the cached tree already carries
				// them.
				setUpFoldingItems(workingData);
				if(root==null) setCachedData(workingData);
			}
			Element data = setUpSelectedItems(workingData, id);
			
			if(this.style.equals("drupal")){
				likeDrupalMenuFilter(data);
			}

			ret = getPageComposer().applyTemplate(template, data, request);
			ret = ModuleLibrary.replaceWithAccessibleAmpersand(ret);
			
		} catch (PermissionException e) {
			log.error("["+CLASS_NAME.toUpperCase()+" MODULE] Errore permessi", e);
			throw new SerenaException(e.getLocalizedMessage());
		} catch (TemplateException e) {
			log.error("["+CLASS_NAME.toUpperCase()+" MODULE] TemplateException", e);
			throw new SerenaException(e.getLocalizedMessage());
		} catch (PageComposerException e) {
			log.error("["+CLASS_NAME.toUpperCase()+" MODULE] PageComposerException", e);
			throw new SerenaException(e.getLocalizedMessage());
		} catch (DataManagerException e) {
			log.error("["+CLASS_NAME.toUpperCase()+" MODULE] DataManagerException", e);
			throw new SerenaException(e.getLocalizedMessage());
		} catch (IndexQueryException e) {
			String errorMsg = "Impossibile leggere le informazioni dall'url";
			log.error("["+CLASS_NAME.toUpperCase()+" MODULE] " + errorMsg, e);
			throw new SerenaException(errorMsg);
		}
		
		
		return ret;
	}
	
	/**
	 * Examples: a root of "12" gives 12, "abc" logs a warning and gives -1, and null gives
	 * getMenu_item().
	 */
	private int retrieveRoot(String root) {
		if (root==null) {
			return getMenu_item();
		}
		try {
			return Integer.parseInt(root);
		}catch (Exception e) {
			LogService.getInstance().warn("["+MenuModule.CLASS_NAME.toUpperCase()+"_MODULE] Problemi nel cambiare la radice del menu");
			return -1;
		}
	}
	
	/**
	 * The XPath finds the deepest selected item, which is a selected item with no selected item
	 * among its children. It searches the whole document.
	 */
	private void likeDrupalMenuFilter(Element data) {
		
		Element leaf = (Element)data.selectSingleNode("//*[selected and not(smi_children/*/selected)]");
		
		if(leaf!=null){
			likeDrupalMenuFilter((List) data.selectNodes("./_system_menu_item"), leaf);
		}else if(getMenu_item()>0){
			// With no selection, the configured menu item serves as the leaf. If no item has that
			// ID, the leaf is null, nothing equals it, and every unselected top item loses its
			// children.
			likeDrupalMenuFilter((List) data.selectNodes("./_system_menu_item"), (Element)data.selectSingleNode(".//_system_menu_item[ID="+getMenu_item()+"]"));
		}
		
	}
	
	
	/**
	 * Pruning works as follows. The leaf keeps its children but not its grandchildren. Selected or
	 * folding items are descended into. Every other item loses its children. Example: for A > B >
	 * C with C selected, A and B stay open, siblings of A and B lose their subtrees, and C shows
	 * only one level below.
	 */
	private void likeDrupalMenuFilter(List<Element> datalist, Element leaf){
		
		for(Element data : datalist){
			if(data.equals(leaf)){
				if(data.element(SMI_CHILDREN_TAG)!=null) {
					for(Element child : data.element(SMI_CHILDREN_TAG).elements()){
						Element childrentag = child.element(SMI_CHILDREN_TAG);
						if(childrentag!=null) child.remove(childrentag);
					}
				}
			}else if((data.element(SELECTED_TAG)!=null && data.elementText(SELECTED_TAG).equals("1")) ||
					data.element(FOLDING_TAG)!=null){
				if(data.element(SMI_CHILDREN_TAG)!=null) likeDrupalMenuFilter(data.element(SMI_CHILDREN_TAG).elements(), leaf);
			}else{
				Element childrentag = data.element(SMI_CHILDREN_TAG);
				if(childrentag!=null) data.remove(childrentag);
			}
		}

	}

	protected String retrieveId(String method, HttpServletRequest request,
			Element data) throws IndexQueryException {
		String ret = null;
		
		// The method name is compared case-insensitively, so "Menu" also takes its ID from the
		// method parameter.
		if (method.toLowerCase().equals(MENU_METHOD)) {
			ret = getMethodParameter(request, method, "ID", false);
		} else {
			if (data != null) {
				String p = request.getParameter("p");
				if(p!=null){
					// Only the first path segment is matched against smi_association, so p =
					// "news/2" looks up "news".
					p = p.split("/")[0];
	
					Element selectedElement = findMenuItem(data, ASSOCIATO_A_TAG, p);
	
					if (selectedElement != null) {
						ret = selectedElement.elementText("ID");
					}
				}
			}
		}
		

		return ret;
	}

	protected Document createDataQuery(HttpServletRequest request,
			DefaultTemplate template, String id)
			throws PermissionException {
		
		int menu_depth;
		// A missing parameter yields "5". A non-numeric value also falls back to 5, and 5 passes a
		// depth of 10 to the query.
		try{ menu_depth = Integer.parseInt(ApplicationConfiguration.GetInstance().getParametro("MAX_MENU_DEPTH", "5"));}
		catch (NumberFormatException e) {
			LogService.getInstance().warn("Parametro ApplicationConfiguration.MAX_MENU_DEPTH specificato in maniera errata: NumberFormatException");
			menu_depth=5;
		}
		
		return QueryFactory.createQueryGet(template, id, 2*menu_depth);
	}

	@Override
	public String getDefaultName() {
		return DEFAULT_MODULE_NAME;
	}

	/**
	 * The search runs over the whole document, so every item at any depth is handled. For example,
	 * the href "folding:open" adds a folding element with the text "open".
	 */
	public void setUpFoldingItems(Element root) {
		String xpath = "//_system_menu_item";
		for (Element item : (List<Element>)(List) root.selectNodes(xpath)) {
			String href = item.elementText(SMI_HREF_TAG);
			if (href != null && href.startsWith(FOLDING_PREFIX)) {
				href = href.substring(FOLDING_PREFIX.length());
				item.addElement(FOLDING_TAG).setText(href);
			}
		}
	 

	}
	
	/**
	 * Marks the item whose ID matches and then each of its ancestors. getParent().getParent()
	 * skips the smi_children element between two items. Selected folding items are switched to
	 * open. Without an ID, a plain clone is returned, so the cached tree stays unmarked.
	 */
	public static Element setUpSelectedItems(Element root, String id) {
		if(id == null || "".equals(id)){
			return (Element)root.clone();
		}
		
		Document res = DocumentHelper.createDocument((Element)root.clone());
		Element selectedElement = findMenuItem(res, ID_TAG, id);
		
		while(selectedElement != null) {
			
			Element sel = selectedElement.addElement(SELECTED_TAG); 
			sel.setText("1");
			if(selectedElement.element(FOLDING_TAG) != null){
				selectedElement.element(FOLDING_TAG).setText(FOLDING_OPEN);
			}
			
			try{
				// For a top-level item the grandparent is null, which ends the loop. A missing
				// parent raises the NullPointerException caught below.
				selectedElement = selectedElement.getParent().getParent();
			}catch(NullPointerException e){
				break;
			}
		};

		return res.getRootElement();
	}

	/**
	 * Returns the first item in document order that has a child with that tag whose string value
	 * equals value exactly. The "//" XPath searches the whole document of context, whatever node
	 * is passed.
	 */
	private static Element findMenuItem(Node context, String tag, String value) {
		for (Element item : (List<Element>) (List) context.selectNodes(XPATH_MENU_ITEMS)) {
			for (Element child : item.elements(tag)) {
				if (value.equals(child.getStringValue())) {
					return item;
				}
			}
		}
		return null;
	}

	protected PageComposer getPageComposer() {
		return pageComposer;
	}
	protected Element getCachedData() {
		return cachedData;
	}
	protected void setCachedData(Element cachedData) {
		this.cachedData = cachedData;
	}

}
