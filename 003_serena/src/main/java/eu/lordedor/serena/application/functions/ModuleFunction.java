/*
 * Runs a module method from a page function call, in one of three ways. If the request being
 * served came from a detail_edit query and no_edit is "true", or from any complex_detail_edit
 * query, the call is returned rewritten as text instead of being run. Otherwise, when params carry
 * q, that query runs through this instance's own ModuleIndex on a copy of the request whose
 * parameters are overridden by params. Without q it falls back to calling the moduleId module's
 * method directly with p. Failures on the query path are only logged and give an empty string.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleException;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.ModuleIndex;
import eu.lordedor.serena.application.metaEnvironments.ModuleLoadingLibrary;
import eu.lordedor.serena.common.FakeServletRequest;
import eu.lordedor.serena.common.ParamOverridingFakeServletRequest;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * funzione che permette di eseguire un doMethod di un modulo.
 * In caso di metodi di dettaglio in modifica, restituisce la chiamata alla funzione senza eseguirla.
 */
public class ModuleFunction extends DefaultFunction {

	private static final String FUNCTION_NAME = "FUN_MODULE";
	private static final String MODULE_ID_PARAM = "moduleId";
	private static final String METHOD_PARAM = "method";
	private static final String NO_EDIT_PARAM = "no_edit";
	
	/**
	 * Created once in the constructor and reused by every query-path call on this instance.
	 */
	private ModuleIndex fakeModuleIndex;
	
	public ModuleFunction(){
		setFakeModuleIndex(new ModuleIndex());
	}

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String ret = "";
		
		// This q is the query of the request being served, not the one in params, and it only
		// decides whether the call is deferred.
		String qOrigine = request.getParameter("q");
		String metodoOrigine = "";
		String noEdit = params.get(NO_EDIT_PARAM);
		if (qOrigine != null){
			try {
				metodoOrigine = ModuleLoadingLibrary.retrieveMethodName(qOrigine);
			} catch (Exception e) {
				LogService.getInstance().warn("[ModuloFunction]->doMethod cannot retrieve method: " + e.getMessage());
				// Clearing noEdit means a request whose method can't be read is never deferred as
				// detail_edit. metodoOrigine stays "", so complex_detail_edit can't match either.
				noEdit = null;
			}			
		}
		
		// Example: params {moduleId=news, method=list} give
		// "@FUN_MODULE(moduleId=news,method=list)@", with the pairs in the map's iteration order.
		if ((noEdit != null && noEdit.equals("true") && metodoOrigine.equals("detail_edit")) || (metodoOrigine.equals("complex_detail_edit"))){
			ret = "@" + getFunctionName() + "(";
			for (String param : params.keySet()){
				ret += param + "=" + params.get(param) + ",";
			}
			// Drops the trailing comma. With an empty params map there is none, giving
			// "@FUN_MODULE()@".
			if (ret.endsWith(",")){
				ret = ret.substring(0, ret.length() - 1);
			}
			ret += ")@";
			return ret;
		}
		
		String q = params.get("q");
		if(q != null){
			// si esegue il metodo con la query data
			ParamOverridingFakeServletRequest overridingRequest = new ParamOverridingFakeServletRequest(request);
			for(String paramName : params.keySet()){ // sovrascrivo i parametri presenti nell'oggetto request con quelli passati alla funzione
				String paramValue = params.get(paramName);
				overridingRequest.setParameter(paramName, paramValue);						
			}
			try {
				// A null response is passed. An IndexQueryException or ModuleException is logged
				// and leaves ret as "", so the caller can't tell a failure from empty output.
				ret = this.getFakeModuleIndex().execute(overridingRequest, null);
			} catch (IndexQueryException e) {
				String errorMsg = "Errore durante la lettura della query";
				LogService.getInstance().error("[FUN MODULE] " + errorMsg);
			} catch (ModuleException e) {
				String errorMsg = "Errore durante il caricamento di un modulo";
				LogService.getInstance().error("[FUN MODULE] " + errorMsg);
			}			
		}else{
			// approccio vecchio, senza query
			ret = oldDoMethod(request, params);
		}
		
		
		
		
		return ret;		
	}

	/**
	 * metodo vecchio per chiamare il doMethod
	 * @deprecated
	 */
	@Deprecated
	private String oldDoMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException{
		String ret = "";
		
		String method = params.get(METHOD_PARAM);
		// A p in params wins, and the request's own p is only the fallback.
		String p = params.get("p");
		if (p == null){
			p = request.getParameter("p");		
		}
		
		// questo impedisce la ricorsione infinita
		if (method.contains("detail") && p.contains("_system_cms_node")){
			String errorMsg = "Mi rifiuto di fare una chiamata a un modulo esterno che chiede il dettaglio di _system_cms_node" +
					" perche' c'e' il rischio di ricorsione infinita";
			LogService.getInstance().error("[FUNCTIONPARSER] " + errorMsg);
			throw new SerenaException(errorMsg);
		}	
		String moduleId = params.get(MODULE_ID_PARAM);
		ret = this.callMethod(request, null, moduleId, method, p);
		
		return ret;
	}
	
	private String callMethod(HttpServletRequest request, HttpServletResponse response, String moduleId, String method, String p) throws SerenaException {
		String ret = "";
		// When no current module has this id, the error is logged and "" is returned rather than
		// an exception thrown.
		DefaultModule moduleToCall = ModuleLibrary.retrieveModuleFromCurrentModules(request, moduleId);
		if (moduleToCall == null){
			LogService.getInstance().error("[CMS DETAIL METHOD] Si e' provato a chiamare il modulo esterno " + moduleId + " ma non e' stato trovato.");
		}else{
			FakeServletRequest fakeRequest = new FakeServletRequest(request);
			// si rimuove e si risetta il parametro "p" sulla copia della request
			fakeRequest.removeParameter("p");
			fakeRequest.setParameter("p", p);
			ret = moduleToCall.doMethod(method, fakeRequest, response);
		}
		return ret;	
	}

	private ModuleIndex getFakeModuleIndex() {
		return fakeModuleIndex;
	}

	private void setFakeModuleIndex(ModuleIndex fakeModuleIndex) {
		this.fakeModuleIndex = fakeModuleIndex;
	}

	

	

}
