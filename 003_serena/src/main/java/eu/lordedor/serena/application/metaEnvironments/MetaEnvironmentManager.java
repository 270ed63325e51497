/*
 * Picks, for each HTTP request, which MetaEnvironment should handle it, then hands the request to
 * it. parseRequest drives the flow. Under the singleton's lock, retrieveMetaEnvToUse tries an
 * explicit choice from the me/fme parameters, then the session's environment, then one implied by
 * the modules named in the q parameters, then a configured or built-in default. It also records in
 * metaEnvironmentReloaded whether a new instance was built. The chosen environment is saved in the
 * session, and its parseRequest runs under the session lock with the q queries and that flag. init
 * must run before getInstance returns a manager.
 */
package eu.lordedor.serena.application.metaEnvironments;

import eu.lordedor.serena.application.core.modules.ModuleException;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MetaEnvironmentManager {
	
	/* -------------------------------- *
	 * COSTANTI DI CLASSE
	 * -------------------------------- */
	private static final String DEFAULT_META_ENV = "standard";
	private static final String QUERY_METAAMBIENTE_OF_MODULE = 
	    "<serena><service name=\"get\"><_system_module_admin operation=\"select\" " +
	    "target=\"?\" target-levels=\"2\">" +
		"  <condition><sm_name>@NAME@</sm_name></condition>" +
		"  <sm_meta_environment /></_system_module_admin" +
		"></service></serena>";
	
	
	/* -------------------------------- *
	 * ATTRIBUTI D'ISTANZA DI CLASSE
	 * -------------------------------- */
	private static MetaEnvironmentManager instance;
	
	
	/* -------------------------------- *
	 * ATTRIBUTI D'ISTANZA
	 * -------------------------------- */
	private DataManagerHome dataManager;
	/**
	 * Per-request result kept on the shared singleton. It is cleared at the start of
	 * retrieveMetaEnvToUse and set whenever a new MetaEnvironment is built, so it only means
	 * something while the caller holds this manager's lock.
	 */
	private boolean metaEnvironmentReloaded = false;
	
	/* -------------------------------- *
	 * METODI DI CLASSE
	 * -------------------------------- */
	private MetaEnvironmentManager(DataManagerHome dataManager){
		this.setDataManager(dataManager);
	}
	
	/**
	 * Replaces any previous singleton on each call; the new manager starts with the reloaded flag
	 * false.
	 */
	public static MetaEnvironmentManager init(DataManagerHome dataManager){
	    MetaEnvironmentManager.instance = new MetaEnvironmentManager(dataManager);
	    return MetaEnvironmentManager.instance;
	}
	
	/**
	 * Returns null, after logging an error, when init has not run; no exception is thrown.
	 */
	public static MetaEnvironmentManager getInstance(){
	    if(MetaEnvironmentManager.instance==null){
	        LogService.getInstance().error("[META ENVIRONMENT MANAGER] Il Meta Environment Manager non e' inizializzato!");
	    }
	    return MetaEnvironmentManager.instance;
	}
	
	
	
	/* -------------------------------------------------------------------*
	 * METODI D'ISTANZA
	 * -------------------------------------------------------------------*/
	/**
	 * <strong>TODO = should this done during concurrent execution?</strong>
	 */
	public String parseRequest(HttpServletRequest request, HttpServletResponse response) 
	    throws IndexQueryException, ModuleException, RedirectException, TemplateException, PermissionException, MetaEnvironmentException 
	{
	    LogService.getInstance().debug(
	        "[META ENVIRONMENT_MANAGER] URL Richiesta: "+getUrl(request)
	        );
	    
		List<String> queries = new Vector<String>();
		MetaEnvironment metaEnvToUse;
		boolean reloaded;
		// Selection and reading the flag share one lock because the flag lives on the shared
		// singleton. Otherwise another request could reset it between the two steps, and this
		// request would pass on the wrong value.
		synchronized(this){
		    metaEnvToUse = this.retrieveMetaEnvToUse(request, queries);
		    reloaded = this.isMetaEnvironmentReloaded();
		}
		// The session attribute is overwritten on every request, so this choice is what
		// retrieveMetaEnvFromSession finds next time.
		this.updateSession(request, metaEnvToUse);
		
		String ret = "";
		
		// Requests of the same session are serialized while the environment parses; different
		// sessions run in parallel.
		synchronized(request.getSession()){
            ret = metaEnvToUse.parseRequest(request, response, queries, reloaded);		    
		}
		
		return ret;
	}
	
	
	/**
	 * Builds the URL for logging. When the request has no query string, getQueryString returns
	 * null and the toString call throws. The exception is swallowed, leaving the bare URL without
	 * a trailing '?'.
	 */
	private String getUrl(HttpServletRequest request){
	    String ret = "";
	    try{
	        ret = request.getRequestURL().toString();
	        String queryString = request.getQueryString().toString();
	        ret += "?"+queryString;
	    }
	    catch(Exception e){
	    }//try
	    
	    return ret;
	}//getUrl
	
   /**
    * Works out which meta environment the q queries imply by looking up each queried module's
    * owner. For one query, a match belonging to currentMe is returned at once; otherwise the last
    * match's name is kept. All queries must agree: news/list and blog/show both owned by portal
    * give portal, while portal and admin give null. A query with no match after a name was set
    * also gives null, and so does an empty query list.
    */
   @SuppressWarnings("unchecked")
    private String getImplicitMetaEnvironmentFromRequestModules(MetaEnvironment currentMe, List<String> queries, HttpServletRequest request)
   throws MetaEnvironmentException
   {
        String meToReturn = null;
        
        for (String aModuleRequest : queries) {
            String moduleName = null;
            try{
                // The module name is the text before the first '/'. A query without one is
                // reported as a MetaEnvironmentException.
                moduleName = ModuleLoadingLibrary.retrieveModuleName(aModuleRequest);
            }
            catch(IndexQueryException e){
                LogService.getInstance().error("[META ENVIRONMENT_MANAGER]", e);
                throw new MetaEnvironmentException("Problemi nel caricamento implicito di " +
                	"metambiente da modulo "+aModuleRequest);
            }//try
            
            // Escaping keeps a module name containing XML special characters from changing the
            // request document.
            String xmlRequest =  MetaEnvironmentManager.QUERY_METAAMBIENTE_OF_MODULE.replace("@NAME@", escapeXmlText(moduleName));
            
            String tmpMeToReturn = null;
            try {
                Document documentRequest = DocumentHelper.parseText(xmlRequest);
                Document res = ApplicationLibrary.getData( documentRequest, request );
                List<Element> matchingModules = (List<Element>) XSerenaLibrary.selectDataClasses(res);
                for(Element aModule : matchingModules){
                    tmpMeToReturn = aModule.element("sm_meta_environment")
                        .element("_system_meta_environment").elementText("sme_name").toLowerCase();
                    if(
                            (currentMe!=null) &&
                            (currentMe.getName().equals(tmpMeToReturn)) 
                      ){
                        return tmpMeToReturn;
                    }//if
                }//for

            } catch (NullPointerException e) {
                LogService.getInstance().error("[META ENVIRONMENT_MANAGER]", e);
                throw new MetaEnvironmentException("Problemi nel caricamento implicito di " +
    	                "metambiente da modulo "+aModuleRequest);
            }
            catch (PermissionException e) {
                LogService.getInstance().error("[META ENVIRONMENT_MANAGER]", e);
                throw new MetaEnvironmentException("Problemi nel caricamento implicito di " +
                    "metambiente da modulo "+aModuleRequest);
            }//try
            catch (DataManagerException e) {
                LogService.getInstance().error("[META ENVIRONMENT_MANAGER]", e);
                throw new MetaEnvironmentException("Problemi nel caricamento implicito di " +
                    "metambiente da modulo "+aModuleRequest);
            }//try
            catch (DocumentException e) {
                LogService.getInstance().error("[META ENVIRONMENT_MANAGER]", e);
                throw new MetaEnvironmentException("Problemi nel caricamento implicito di " +
                    "metambiente da modulo "+aModuleRequest);
            }//try
            
            if(meToReturn!=null){
                if(meToReturn.equals(tmpMeToReturn)){
                    meToReturn = tmpMeToReturn;
                }//if
                else{
                    return null;
                }//else
            }//if
            else{
                meToReturn = tmpMeToReturn;
            }//else
        }//for
        
        return meToReturn;
   }//getImplicitMetaEnvironmentFromRequestModules

   /**
    * Escapes the five XML special characters so a module name cannot break the parse or add
    * elements to the query; "a&b" becomes "a&amp;b".
    */
   private static String escapeXmlText(String value){
       StringBuilder sb = new StringBuilder(value.length());
       for (char c : value.toCharArray()) {
           switch (c) {
               case '&': sb.append("&amp;"); break;
               case '<': sb.append("&lt;"); break;
               case '>': sb.append("&gt;"); break;
               case '"': sb.append("&quot;"); break;
               case '\'': sb.append("&apos;"); break;
               default: sb.append(c);
           }
       }
       return sb.toString();
   }//escapeXmlText


    /**
	 * In base alla richiesta rilevata e ai prametri della sessione, 
	 * istanzia un nuovo meta-ambiente, o assegna quello della sessione.
	 */
	private MetaEnvironment retrieveMetaEnvToUse(HttpServletRequest request, List<String> queries) throws IndexQueryException, TemplateException, PermissionException, MetaEnvironmentException, ModuleException{
		
		// Cleared first so the flag reflects only this call; every path that builds a new
		// environment sets it again.
		this.setMetaEnvironmentReloaded(false);
		
		// Every q value is appended to the caller's list, which parseRequest later passes to the
		// chosen environment.
		String[] qParams = request.getParameterValues("q");
        if(qParams!=null){
            queries.addAll(Arrays.asList(qParams));
        }//if

		// An explicit me/fme choice wins. Null means nothing was built from the parameters, so
		// selection falls through to the session and implicit lookup.
		MetaEnvironment ret = this.retrieveMetaEnvFromQuery(request);
		if(ret==null){
			ret = this.retrieveMetaEnvFromSession(request);
			
			String implicitMetaEnvironment = this.getImplicitMetaEnvironmentFromRequestModules(ret, queries, request);
			
			String meToLoad = null;
			// A session environment is replaced only when the modules imply a different one. With
			// no session environment, the order is the implied name, then the configured default,
			// then DEFAULT_META_ENV.
			if(ret!=null){
			    if(
			            (implicitMetaEnvironment!=null) &&
			            (!implicitMetaEnvironment.equals(ret.getName()))
			      ){
			        meToLoad = implicitMetaEnvironment.toLowerCase();
			    }//if
			}//if
			else{
			    if(implicitMetaEnvironment!=null){
			        meToLoad = implicitMetaEnvironment.toLowerCase();
			    }//if
			    else{
			        // FIXME = inserire meccanismo di "default meta-ambiente" al di fuori della configurazione?
			        try {
                        meToLoad = ApplicationConfiguration.GetInstance()
                            .getParametro("DEFAULT_METAENVIRONMENT");
                    } catch (SerenaException e) {
                        meToLoad = MetaEnvironmentManager.DEFAULT_META_ENV;
                    }
			    }//if
			}//else
			
			// meToLoad stays null when the session environment is kept, and that instance is
			// returned unchanged.
			if(meToLoad!=null){
	            LogService.getInstance().debug(
	                    "[META ENVIRONMENT MANAGER] Creating metaenvironment "+meToLoad
	                    );
			    this.setMetaEnvironmentReloaded(true);
		       	ret = this.createNewMetaEnvironment(request, this.getDataManager(), meToLoad);    
			}//if
		}//if
		
		return ret;
	}//retrieveMetaEnvToUse
	
	
	/**
	 * Handles explicit selection: me names an environment and fme=1 forces a rebuild. With me, a
	 * new one is built when the session has none, holds a different name, or fme is 1. Without me,
	 * fme=1 rebuilds the session's current environment under its own name. For example, me=admin
	 * while the session holds standard builds admin. me=standard with the same session and no fme
	 * returns null. Names from me are compared exactly, not lowercased.
	 */
	private MetaEnvironment retrieveMetaEnvFromQuery(HttpServletRequest request) throws IndexQueryException, TemplateException, PermissionException, MetaEnvironmentException, ModuleException{
		MetaEnvironment ret = null;
		
		String me = request.getParameter("me");
		String forceMeReload = request.getParameter("fme");
		MetaEnvironment metaEnvFromSession = this.retrieveMetaEnvFromSession(request);
		if(me!=null){
		    if(
		            (metaEnvFromSession==null) ||
		            (!metaEnvFromSession.getName().equals(me)) ||
		            (
		                (forceMeReload!=null) &&
		                (forceMeReload.equals("1"))
		            )
		      ){
		        this.setMetaEnvironmentReloaded(true);
		        LogService.getInstance().debug(
		                "[META ENVIRONMENT MANAGER] Creating metaenvironment "+me
		                );
		        ret = this.createNewMetaEnvironment(request, this.getDataManager(), me);
		    }//if
		}//if
		else{
			if(
			        (forceMeReload!=null) &&
			        (metaEnvFromSession!=null) &&
			        (forceMeReload.equals("1"))
			  ){
				this.setMetaEnvironmentReloaded(true);
		        LogService.getInstance().debug(
		                "[META ENVIRONMENT MANAGER] Creating metaenvironment "+metaEnvFromSession.getName()
		                );
                ret = this.createNewMetaEnvironment(request, this.getDataManager(), metaEnvFromSession.getName());
			}//if
		}//else
		
		return ret;
	}//retrieveMetaEnvFromQuery
	
	
	/**
	 * Reads the environment stored by updateSession, or null for a new session; getSession()
	 * creates a session if none exists.
	 */
	public MetaEnvironment retrieveMetaEnvFromSession(HttpServletRequest request){
		return (MetaEnvironment)request.getSession().getAttribute("metaEnvironment");
	}//retrieveMetaEnvFromSession
	
	
	/**
	 * Always builds a fresh MetaEnvironment from request, data manager and name; it does not touch
	 * the session.
	 */
	public MetaEnvironment createNewMetaEnvironment(HttpServletRequest request, DataManagerHome dataManager, String name) throws TemplateException, PermissionException, MetaEnvironmentException, IndexQueryException, ModuleException{
		return new MetaEnvironment(request, dataManager, name);
	}//createNewMetaEnvironment
	
	
	/**
	 * Salva il meta-ambiente in sessione
	 */
	private void updateSession(HttpServletRequest request, MetaEnvironment metaEnvToUse){
		request.getSession().setAttribute("metaEnvironment", metaEnvToUse);
	}//updateSession
	
	
	/* -------------------------------------------------------------------*
	 * GETTER E SETTER
	 * -------------------------------------------------------------------*/
	private DataManagerHome getDataManager() {
		return dataManager;
	}//get
	private void setDataManager(DataManagerHome dataManager) {
		this.dataManager = dataManager;
	}//set
	
	private boolean isMetaEnvironmentReloaded() {
	    return this.metaEnvironmentReloaded;
	}//isMetaEnvironmentReloaded
	private void setMetaEnvironmentReloaded(boolean metaEnvironmentReloaded) {
	    this.metaEnvironmentReloaded = metaEnvironmentReloaded;
	}//setMetaEnvironmentReloaded
	
}//MetaEnvironmentManager
