/*
 * Helpers that turn a q query of the form module/method into module calls. retrieveModuleName and
 * retrieveMethodName split the query at '/'. parseModule uses them to find the named module in the
 * current map and mark it to run with that method. retrieveModule creates a module class by name
 * through reflection, and prepareRequest4Module wraps an incoming request for module use.
 */
package eu.lordedor.serena.application.metaEnvironments;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleException;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.common.FakeServletRequest;
import eu.lordedor.serena.logging.LogService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ModuleLoadingLibrary {
	private static final String WRONG_QUERY_STRING = "[ModuleLoadingLibrary] Wrong QueryString Error";
	
	/* -------------------------------------------------------------------*
	 * METODI
	 * -------------------------------------------------------------------*/
	public static Map<String, DefaultModule> parseModule(String query, Map<String, DefaultModule> currentModules) throws IndexQueryException, ModuleException, RedirectException{
		String module = ModuleLoadingLibrary.retrieveModuleName(query);
		String method = ModuleLoadingLibrary.retrieveMethodName(query);
		
		//Cerco il modulo per nome, preferendo quelli senza autoload
		DefaultModule moduleToCall = null;
		// Names are matched ignoring case and surrounding spaces, so NEWS/list matches module
		// news. This first pass prefers a module with no autoload setting; the second pass accepts
		// any module of that name.
		for (DefaultModule mod : currentModules.values()) {
			if(
					mod.getName().toLowerCase().trim().equals(module.toLowerCase().trim()) &&
					(mod.getAutoLoad()==null)
			  ){
				moduleToCall = mod;
				break;
			}//if
		}//for
		
		//Se non lo trovo accetto anche un modulo con autoload
		if(moduleToCall==null){
			for (DefaultModule mod : currentModules.values()) {
				if(mod.getName().toLowerCase().trim().equals(module.toLowerCase().trim())){
					moduleToCall = mod;
					break;
				}//if
			}//for
		}//if
		
		//Verifico se non sono riuscito a trovare alcun modulo con quel nome
		if(moduleToCall != null){
			moduleToCall.setCurrentCall(method);
			moduleToCall.setRunNow(true);
		}//if
		else{
			LogService.getInstance().warn("[INDEX] IGNORO MODULO non riconosciuto: "+module);
		}//else
		
		return currentModules;
	}//parseModule
	
	/**
	 * Creates a module from its fully qualified class name through its public no-argument
	 * constructor. Each reflective failure caught below is logged with its cause and rethrown as a
	 * ModuleException carrying only the message.
	 */
	@SuppressWarnings("unchecked")
    public static DefaultModule retrieveModule(String moduleClass) throws ModuleException{
		DefaultModule ret = null;
		
		LogService log = LogService.getInstance();
		try {
		    //La classe del modulo e' nota solo a runtime: la istanzio via reflection
			Class c = Class.forName(moduleClass);
			Constructor<DefaultModule> constructor = c.getConstructor();
			ret = constructor.newInstance();
		} 
		catch (InstantiationException e) {
			String theError = "[MODULE LOADING LIBRARY] Impossibile instanzare  il modulo "+moduleClass;
			log.error(theError, e);
			throw new ModuleException(theError);
		} catch (ClassNotFoundException e) {
		    String theError = "[MODULE LOADING LIBRARY] Impossibile trovare la classe del modulo "+moduleClass;
			log.error(theError, e);
			throw new ModuleException(theError);
		} catch (SecurityException e) {
            String theError = "[MODULE LOADING LIBRARY] Security Exception durante il caricamento del modulo "+moduleClass;
            log.error(theError, e);
            throw new ModuleException(theError);
        } catch (NoSuchMethodException e) {
            String theError = "[MODULE LOADING LIBRARY] Impossibile trovare il costruttore del modulo "+moduleClass;
            log.error(theError, e);
            throw new ModuleException(theError);
        }//try
        catch (IllegalArgumentException e) {
            String theError = "[MODULE LOADING LIBRARY] Impossibile trovare il costruttore " +
                    "(con i giusti parametri) del modulo "+moduleClass;
            log.error(theError, e);
            throw new ModuleException(theError);
        } catch (IllegalAccessException e) {
            String theError = "[MODULE LOADING LIBRARY] IllegalAccessException durante il caricamento del modulo "+moduleClass;
            log.error(theError, e);
            throw new ModuleException(theError);
        } catch (InvocationTargetException e) {
            String theError = "[MODULE LOADING LIBRARY] InvocationTargetException durante il caricamento del modulo "+moduleClass;
            log.error(theError, e);
            throw new ModuleException(theError);
        }//try
		
		return ret;
	}//retrieveModule
	
	
	/**
	 * Wraps the request in a FakeServletRequest built from it and returns it typed as a plain
	 * HttpServletRequest.
	 */
	public static HttpServletRequest prepareRequest4Module(HttpServletRequest dirtyRequest){
		FakeServletRequest ret = new FakeServletRequest(dirtyRequest);
		return ret;
	}//prepareRequest4Module
	
	
	/**
	 * Returns the text before the first '/': news/list/5 gives news, and /list gives an empty
	 * name. With no '/', indexOf returns -1 and substring throws; that case, like a null query,
	 * becomes an IndexQueryException.
	 */
	public static String retrieveModuleName(String query) throws IndexQueryException{
		String ret = null;
		try{
			ret = query.substring(0, query.indexOf("/"));
		}
		catch(StringIndexOutOfBoundsException ex){
			throw new IndexQueryException(ModuleLoadingLibrary.WRONG_QUERY_STRING);
		}
		catch(NullPointerException ex){
			throw new IndexQueryException(ModuleLoadingLibrary.WRONG_QUERY_STRING);
		}
		
		return ret;
	}//retrieveModuleName
	
	
	/**
	 * Returns the segment between the first and second '/': news/list/5 and news/list both give
	 * list. With no '/', indexOf gives -1, plus 1 is 0, so the whole query comes back instead of
	 * an error. Only a null query raises an IndexQueryException.
	 */
	public static String retrieveMethodName(String query) throws IndexQueryException{
		String ret = null;
		try{
			ret = query.substring( query.indexOf("/") + "/".length() );
			if(ret.contains("/")){
			    ret = ret.substring(0, ret.indexOf("/"));
			}//if
		}
		catch(StringIndexOutOfBoundsException ex){
			throw new IndexQueryException(ModuleLoadingLibrary.WRONG_QUERY_STRING);
		}
		catch(NullPointerException ex){
			throw new IndexQueryException(ModuleLoadingLibrary.WRONG_QUERY_STRING);
		}
		
		return ret;
	}//retrieveMethodName
	

}//ModuleLoadingLibrary
