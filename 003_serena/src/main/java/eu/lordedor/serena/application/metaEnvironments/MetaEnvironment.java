package eu.lordedor.serena.application.metaEnvironments;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleException;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.PermissionsProcessor;
import eu.lordedor.serena.application.widgets.WidgetParser;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.optionsparser.OptionParser;
import eu.lordedor.serena.presentation.optionsparser.OptionTemplateException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.TargetTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Oggetto metaambiente.
 * Il costruttore seleziona sul metaambiente solo i moduli attivi
 * La funzione {@link MetaEnvironment#parseRequest(HttpServletRequest, HttpServletResponse, List, boolean)} effettua il parsing
 * del metaambiente aggiornando le variabili statiche http presenti
 * ed istanzia i moduli attivi che fanno parte del metaambiente, li inizializza
 * e li esegue.
 */
public class MetaEnvironment{

	private static final long serialVersionUID = 3300601823128112644L;
	/**
	 * The name is inserted verbatim into this XML, so it must be valid XML text or parseText
	 * fails.
	 */
	private static final String QUERY_METAAMBIENTE = "<serena><service name=\"get\"><_system_meta_environment operation=\"select\" target=\"*\" target-levels=\"2\">  <condition><sme_name>@NAME@</sme_name></condition></_system_meta_environment></service></serena>";
	public final static String BEGIN_PAGE_TITLE = "@PAGE_TITLE@";
	public final static String END_PAGE_TITLE = "/@PAGE_TITLE@";
	public final static String PAGE_TITLE = "@TITLE@";

	private static LogService log=LogService.getInstance();
	private String name;
	private String content;
	private Map<String, DefaultModule> activeModules;

	/**
	 * Constructor
	 *
	 * @param request: request from browser
	 * @param dataManager: The DataManager
	 * @param name: The meta environment's name
	 * @throws TemplateException
	 * @throws PermissionException
	 * @throws MetaEnvironmentException
	 * @throws IndexQueryException
	 * @throws ModuleException
	 */
	public MetaEnvironment(HttpServletRequest request, DataManagerHome dataManager, String name) throws TemplateException, PermissionException, MetaEnvironmentException, IndexQueryException, ModuleException {
		// Content is loaded before modules; every failure ends as a MetaEnvironmentException with
		// only a message.
		try {
			setName(name);
			setUpContent(request, name);
			setUpActiveModules(request, dataManager, name);

		} catch (TemplateException e) {
			String errorMsg = "[META ENVIRONMENT] Problemi durante il caricamento del metambiente " + name + ": template non trovato";
			log.error(errorMsg, e);
			throw new MetaEnvironmentException(errorMsg);
		} catch (DocumentException e) {
			String errorMsg = "[META ENVIRONMENT] Problemi durante il caricamento del metambiente " + name + " errore nel reperimento dei moduli attivi";
			log.error(errorMsg, e);
			throw new MetaEnvironmentException(errorMsg);
		} catch (Exception e) {
			String errorMsg = "[META ENVIRONMENT] Problemi durante il caricamento del metambiente " + name + ": " + e.getMessage();
			log.error(errorMsg, e);
			throw new MetaEnvironmentException(errorMsg);
		}

	}

	/*
	 * Setta il contenuto di questo metaambiente
	 * @param request
	 * @param name
	 * @throws TemplateException
	 */
	private void setUpContent(HttpServletRequest request, String name) throws TemplateException {
		//Read template case mode from configuration file
		try{
	    	// If the cache keys are missing, only a warning is logged and TemplateFactory keeps
	    	// its current settings.
	    	TemplateFactory.setUseCache(ApplicationConfiguration.GetInstance().getParametro("TEMPLATE_CACHE"));
	    	TemplateFactory.setUseRecursiveCache(ApplicationConfiguration.GetInstance().getParametro("TEMPLATE_RECURSIVE_CACHE"));
		}catch (SerenaException e) {
			LogService.getInstance().warn("[META ENVIRONMENT] - cannot find template cache values in conf: using defaults");
		}

		String content=TemplateFactory.getTemplate("metaAmbiente/" + name, "theme").getContenuto();
		content=content.replace("@METAENVIRONMENT@", name);
		// @CONTEXT@ is replaced again in postParsing to cover markers that module output adds
		// later.
		content=content.replace("@CONTEXT@", request.getContextPath());
		setContent(content);
	}

	/*
	 * Setta i moduli attivi
	 * @param request
	 * @param dataManager
	 * @param name
	 * @throws MetaEnvironmentException
	 * @throws DocumentException
	 * @throws PermissionException
	 * @throws IndexQueryException
	 * @throws ModuleException
	 */
	private void setUpActiveModules(HttpServletRequest request, DataManagerHome dataManager, String name) throws MetaEnvironmentException, DocumentException, PermissionException, IndexQueryException, ModuleException {

		Map<String, DefaultModule> activeModules = new HashMap<String, DefaultModule>();

		String xmlRequest = QUERY_METAAMBIENTE.replace("@NAME@", name);

		Document documentRequest = DocumentHelper.parseText(xmlRequest);
		// Permission rules are applied to the query before it is run.
		documentRequest = PermissionsProcessor.process(
				request
				,documentRequest
				,"_system_meta_environment"
			);

		Collection<Element> modules = null;

		try {
			Element metaAmbiente = ApplicationLibrary.getData(documentRequest, request).getRootElement();

			// A missing element anywhere in this chain, such as an unknown meta environment,
			// surfaces as the NullPointerException caught below.
			modules = metaAmbiente
				.element("service")
				.element("_system_meta_environment")
				.element("sme_modules")
				.elements("_system_module_admin");
		}catch (NullPointerException e) {
			String errorMsg = "Il database non &egrave; configurato oppure il metaambiente " + name + " non esiste";
			log.error("[META ENVIRONMENT] "+errorMsg, e);
			throw new MetaEnvironmentException(errorMsg);
		} catch (DataManagerException e) {
			String errorMsg = "Il Data Manager e' andato in eccezione";
			log.error("[META ENVIRONMENT] "+errorMsg, e);
			throw new MetaEnvironmentException(errorMsg);
		}

		//Currently logged user:
		User currentUser = ApplicationLibrary.retrieveCurrentUser(request);

		// A module that fails to load or init is logged and skipped while the rest still load; a
		// module without read permission is still loaded, only flagged false.
		for (Element module : modules) {
			String moduleClass = module.elementText("sm_java_class");
			try {
				log.debug("[META ENVIRONMENT] Caricamento modulo " + module.elementText("sm_name"));
				DefaultModule df = ModuleLoadingLibrary.retrieveModule(moduleClass);
				if(new PermissionsHandler(currentUser).instanceReadAccessCheck(module, "_system_module"))
					df.setPermission(true);
				else{
					log.debug("[MetaEnvironment] does not allow module " + module.asXML() + " to current user.");
					df.setPermission(false);
				}
				df.loadFromXml(module);
				df.init();
				// Modules are keyed by id, so a later module with the same id replaces an earlier
				// one.
				activeModules.put(df.getId(), df);
			} catch (Exception e) {
				log.error("[META ENVIRONMENT] Problemi con un modulo: ignoro il modulo " + module
						.elementText("sm_name"));
			}
		}

		setActiveModules(activeModules);
	}

	/**
	 * Effettua il parsing del metaambiente:
	 * gestisce le richieste di login/logout, passa le query ai moduli attivi,
	 * esegue i moduli attivi raggruppandoli per posizione,
	 * raccoglie il contenuto insieme al metaambiente e
	 * restituisce l'html dell'intera pagina
	 */
	public String parseRequest(
			HttpServletRequest request
			,HttpServletResponse response
			,List<String> queries
			,boolean isMetaEnvironmentReloaded
		)
		throws
				IndexQueryException
				, ModuleException
				, RedirectException
			{

		String ret = preParsing(request, getContent());
		// Run flags are cleared on every request because the same module instances serve every
		// call.
		for (DefaultModule mod :getActiveModules().values()){
			mod.setRunNow(false);
		}
		/* per ciascun modulo salvo
		 * position-><order+id, modulo>
		 */
		HashMap<Integer, Hashtable<Integer, DefaultModule>> positions_contents =new HashMap<Integer, Hashtable<Integer,DefaultModule>>();


		// At most one p value is allowed; a single one containing "_m_" adds "menu/call" to
		// queries.
		String [] p = request.getParameterValues("p");
		if (p != null){
			if (p.length > 1)
				throw new IndexQueryException("[INDEX] Il parametro p deve essere univoco nella chiamata");
			else if (p.length == 1 && p[0].contains("_m_")) {
				if (queries == null)
					queries = new Vector<String>();
				queries.add("menu/call");
			}
		}

		Map<String, DefaultModule> modulesToUse = getActiveModules();//result of parseModule, passed to next parseModule()
		if (queries != null){

			String loginModuleName = ApplicationConfiguration.GetInstance().getParametro("LOGIN_MODULE_NAME", "login");
			request = ModuleLoadingLibrary.prepareRequest4Module(request);

			// The first login/logout query for the configured login module is run at once, and
			// every other query is dropped, so only it goes through the loop below.
			queryLoop: for (String query: queries){

				if(!query.equals(loginModuleName + "/login") && !query.equals(loginModuleName + "/logout")){
					continue;
				}
				Iterator<DefaultModule> iterator = modulesToUse.values().iterator();
				while(iterator.hasNext()){
					DefaultModule mod = iterator.next();
					if(!mod.getName().equals(loginModuleName)){
						continue;
					}
					modulesToUse = ModuleLoadingLibrary.parseModule(query, modulesToUse);
					mod.getContent(request, response, isMetaEnvironmentReloaded);
					// only the login/logout query is kept
					queries.clear();
					queries.add(query);
					break queryLoop;
				}
			}

			// Each parseModule result feeds the next, so queries apply in list order.
			for (String query: queries){
				query = ApplicationLibrary.stripTags(query);
				modulesToUse = ModuleLoadingLibrary.parseModule(query, modulesToUse);
			}
		}

		/* APPEND LAST MODULES */
		for (DefaultModule mod :modulesToUse.values()){
			if (!positions_contents.containsKey(mod.getPosition())){
				/* ordino rispetto a order e id: il parametro name
				 * ordino prima per order e poi per id moduli
				 */
				positions_contents.put(mod.getPosition(), new Hashtable<Integer, DefaultModule>());
			}
			// Sort key is order*100 plus the numeric id, e.g. order 2 and id 15 give 215. A
			// non-numeric id throws; ids of 100 or more overlap the next order, and equal keys in
			// one position replace each other.
			positions_contents.get(mod.getPosition()).put(mod.getOrder() * 100 + new Integer(mod.getId()), mod);
		}



		/*
		 * Creo il contenuto di ciascuna piazzola
		 */
		for(Integer pos:positions_contents.keySet()){
			StringBuffer positionContent= new StringBuffer("");
			// ordino i moduli rispetto al loro ordine

			List<Integer> keys = new Vector<Integer>(positions_contents.get(pos).keySet());
			Collections.sort(keys);

			for(Integer key :keys ){
				DefaultModule mod = positions_contents.get(pos).get(key);
				// The request is prepared again before each module's output.
				request = ModuleLoadingLibrary.prepareRequest4Module(request);
				String modContent = mod.getContent(request, response, isMetaEnvironmentReloaded);
				positionContent.append(modContent);
			}
			ret= postMOD_xParsing(ret, positionContent.toString(), pos);
		}

		ret = postParsing(request, ret);
		return ret;
	}

	/*
	 * Parsing pagina da modificare prima del parsing in parseRequest
	 *
	 * @param request
	 * @param dirtyContent
	 */
	public String preParsing(HttpServletRequest request, String dirtyContent) {
		// Hook that returns the template unchanged; subclasses may override it.
		return dirtyContent;
	}

	/**
	 * Parsing pagina da modificare dopo il parsing dei moduli/pagine statiche
	 *
	 * @param wholeContent
	 * @param MOD_X_content
	 * @param MOD_X_index
	 */
	public String postMOD_xParsing(String wholeContent, String MOD_X_content, int MOD_X_index) {

		String ret = wholeContent;
		//Parsing TARGET_HEAD_MOD parts
	    TargetTemplate targetTemplate = new TargetTemplate(MOD_X_content);
	    List<TargetTemplate.TargetBlockTemplate> targetBlocks = targetTemplate.getTargetBlocks();
	    //Attach content in wholeContent TARGET_HEAD section
	    for (TargetTemplate.TargetBlockTemplate targetBlock : targetBlocks){
	    	int modTargetIndex = targetBlock.getModTargetIndex();
	    	String modTargetContent = targetBlock.getContent();
	    	// Content goes right after the marker, which is kept, so later blocks land before
	    	// earlier ones: A then B at @MOD_1@ gives "@MOD_1@BA".
	    	ret = ret.replace("@MOD_" + modTargetIndex + "@", "@MOD_" + modTargetIndex + "@" + modTargetContent);
	    }

		//Chiamo i template di pulizia content da target_head del modulo
		targetTemplate.publish();
		// Module content is read back only after publish.
		MOD_X_content = targetTemplate.getContent();

		ret = ret.replace("@MOD_" + MOD_X_index + "@", "@MOD_" + MOD_X_index + "@" + MOD_X_content);
		return ret;
	}


	/* Pulitura del codice : @CONTEXT@, @MOD_{\d+}@, @title@
	 * @param request
	 * @param dirtyResponse
	 */
	public String postParsing(HttpServletRequest request, String dirtyResponse) {
		String ret = dirtyResponse.replace("@CONTEXT@", request.getContextPath());
		// All @MOD_n@ markers are removed only now, after every position has been filled.
		ret = ret.replaceAll("@MOD_[0-9]*@", "");
		try {
			String portalTitle = ApplicationConfiguration.GetInstance().getParametro("PORTAL_TITLE");
			// The title is the text between the first @PAGE_TITLE@ and the next /@PAGE_TITLE@,
			// e.g. "@PAGE_TITLE@News/@PAGE_TITLE@" with portal title "Site" turns @TITLE@ into
			// "News | Site"; without the closing marker the portal title alone is used. A missing
			// PORTAL_TITLE leaves @TITLE@ in the page.
			int pTpos = ret.indexOf(BEGIN_PAGE_TITLE);
			int pEpos = -1;
			if(pTpos > -1) {
				//Currently title is up to the first occurrence of "END_PAGE_TITLE"
				pEpos = ret.indexOf(END_PAGE_TITLE, pTpos + BEGIN_PAGE_TITLE.length());
			}
			if(pEpos > -1) {
				String pageTitle = ret.substring(pTpos + BEGIN_PAGE_TITLE.length(), pEpos);
				//Remove the whole page title block:
				ret=ret.replace(BEGIN_PAGE_TITLE + pageTitle + END_PAGE_TITLE, "");
				//create title only in case a page title is found
				pageTitle = pageTitle.replace("\"", "&quot;");
				ret = ret.replace(PAGE_TITLE, pageTitle + " | " + portalTitle);

			}else{
				ret = ret.replace(PAGE_TITLE, portalTitle);
			}

		} catch (SerenaException e) {
			log.warn("[METAENVIRONMENT] Problemi durante il postparsing: missing portal title");
		}
		try {
			// If OptionParser fails, the widget pass is skipped as well and the page goes on as it
			// stood before.
			ret = OptionParser.parse(ret);
			ret = WidgetParser.getInstance().parse(request, ret);
		} catch (OptionTemplateException e) {
			log.error("[METAENVIRONMENT] Problemi durante l'applicazione dell'OptionParser in postparsing");
		} catch (PageComposerException e) {
			e.printStackTrace();
		}

		// HtmlChecker runs last so that it also covers widget output.
		ret = HtmlChecker.doMethod(ret);
		return ret;
	}

	public Map<String, DefaultModule> getActiveModules() {
		return activeModules;
	}

	private void setActiveModules(Map<String, DefaultModule> activeModules) {
		this.activeModules = activeModules;
	}

	/**
	 * Get the name of the meta environment
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the meta environment
	 *
	 * @param name the name to set
	 */
	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the content of the meta environment
	 *
	 * @return the content
	 */
	String getContent() {
		return content;
	}

	/**
	 * Set the content of the meta environment
	 *
	 * @param content the content to set
	 */
	private void setContent(String content) {
		this.content = content;
	}
	/**
	 * Restituisce il modulo attivo con il nome indicato. Se piu' moduli hanno lo stesso nome
	 * viene restituito il primo trovato
	 *
	 * @param moduleName
	 * @throws ModuleException
	 */
	public DefaultModule getModule(String moduleName) throws ModuleException{
		//NB: names are not requested to be unique
		DefaultModule ret = null;
		// Returns null when no name matches; with duplicate names the winner depends on HashMap
		// order, which is not defined.
		Collection<DefaultModule> modules = activeModules.values();
		for (DefaultModule module : modules) {
			if (module.getName().equals(moduleName) && ret == null)
				ret = module;
		}
		return ret;
	}
}
