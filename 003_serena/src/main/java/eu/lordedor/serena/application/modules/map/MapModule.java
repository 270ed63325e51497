package eu.lordedor.serena.application.modules.map;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Questo modulo permette la composizione della mappa concettuale di navigazione
 * 
 * 
 */
public class MapModule extends DefaultModule {
	private static final long serialVersionUID = 2430767942274792492L;
	
	private static final String MODULE_NAME = "map";
	private static final String MAP_METHOD = "map";				  //chiama la mappa coi figli a destra
	private static final String MAP_INVERSE_METHOD = "map-inverse";//chiama la mappa coi genitori a sinistra
	private static final String IS_ACTIVE_METHOD = "isactive";

	/**
	 * Registra i metodi associati a questo modulo.
	 */
	@Override
	protected void setUpMethods() {

		//nessun metodo registrato: le chiamate sono gestite da doMethod

	}
	/**
	 * Dispatcher.
	 */
	@Override
	public String doMethod(String method, HttpServletRequest request, HttpServletResponse response) throws SerenaException{
		String ret="";
		if(method.equals(IS_ACTIVE_METHOD)){
			String[] qParams = request.getParameterValues("q");
			if(qParams!=null){
				for(String qParam : qParams){
					String[] args = qParam.split("/");
					if (args[0].toLowerCase().equals(this.getName().toLowerCase()) && (args.length < 2 || !args[1].equals(IS_ACTIVE_METHOD)) )
						return getContent(request,response, false);//solo per aggiornare l'areaContent occorre modificare
				}
			}
		}
		else{
			//Invoca la mappa, ma o coi figli a destra o coi padri a sinistra
			String id = "";
			String cls = "";
			String select = "";
			boolean inverse = false;

			if(method.toLowerCase().equals(MAP_METHOD))
				inverse = false;
			else
				if(method.toLowerCase().equals(MAP_INVERSE_METHOD))
					inverse = true;

			//TODO: risolvere il CLS al plurale/singolare
			id = this.getMethodParameter(request, method, "ID");
			cls = this.getMethodParameter(request, method, "CLS");
			select = this.getMethodParameter(request, method, "SELECT",false);
			String inv = this.getMethodParameter(request, method, "INVERSE",false);
			if(inv != null && inv.equals("true")) inverse=true;

			if(id == null || id.equals(""))
				LogService.getInstance().warn("[MapModule] parametro ID non trovato");
			else
				ret = this.composeMap(id, cls, inverse, request, select);
		}

		return ret;
	}

	/**
	 * Esegue la composizione del record. Per questo eseguit una query sul modulo,
	 * quindi compone la pagina, in base al tipo di componente creator in uso.
	 */
	public String composeMap(String id, String cls, boolean inverse, HttpServletRequest request) throws SerenaException {
		return composeMap(id, cls, inverse, request, null);
	}
		/**
		 *
		 * @param select id dell'istanza da evidenziare nella mappa, o null
		 */
	public String composeMap(String id, String cls, boolean inverse, HttpServletRequest request, String select) throws SerenaException {
		String content = "";
		try {
			DefaultTemplate template = null;

			if(inverse){
				template = TemplateFactory
						.getTemplate("map/map-inverse", this.getName() + "/"
								+ MAP_INVERSE_METHOD, cls, true, inverse);
			}else{
				template = TemplateFactory.getTemplate("map/map", this.getName() + "/"
						+ MAP_METHOD, cls, true, inverse);

			}
			//Compone la query di lettura
			Document docRequest = QueryFactory.createQueryGet(template, id);
			Document docResponse 		= ApplicationLibrary.getData(docRequest, request);
			Element data 		= ApplicationLibrary.prepareDataForPresentation(docResponse);


			//Rimuove l'elemento result dai dati
			Element result = data.element("result");
			data.remove(result);

			String currentClass = XSerenaLibrary.selectFirstDataClass(docResponse).getName();

			ComponentCreator cCreator = null;
			if(select!=null)
			{
				cCreator = new MapComponentCreator(this.getName(), "", currentClass, select, cls);
			}
			else
				cCreator = new MapComponentCreator(this.getName(), "", currentClass);

			PageComposer pc = new PageComposer(cCreator);
			content = pc.applyTemplate(template, data, request);
		} catch (PermissionException e) {
			this.throwException("[MAP MODULE] Problemi con i permessi", e);
		} catch (TemplateException e) {
			this.throwException("[MAP MODULE] Problemi con i template", e);
		} catch (PageComposerException e) {
			this.throwException("[MAP MODULE] Problemi con page composer", e);
		}
		return content;
	}



	/**
	 * Ritorna il nome di default di questo modulo.
	 */
	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}


}
