package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Returns a document built from template DOC in folder CLS, filled with data queried using any
 * other request parameters as the condition.
 */
public class ReportGiveMethod extends DefaultMethod{
	
	private static final long serialVersionUID = 3787015975129946228L;
	private static final String CLASS_PARAM = "CLS";
	private static final String DOC_PARAM = "DOC";
	private static final String DEFAULT_TYPE = "rtf";
	private static final String TYPE_PARAM = "TYPE";
	/**
	 * createComponentCreator is called while the object is being built. A subclass override runs
	 * before that subclass's own fields are set.
	 */
	private ComponentCreator cCreator = createComponentCreator();
	private PageComposer pc = new PageComposer(this.cCreator);

	
	public ReportGiveMethod(DefaultModule theParentModule, 
			String[] theDefaultParameters) {
		super(theParentModule, theDefaultParameters);
	}
	
	/** Esegue il metodo. <br/>
	 * @param request - servlet request
	 * @param response - servlet response
	 */
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
	
		try {
			String cls = getMethodParameter(request, CLASS_PARAM);
			String doc = getMethodParameter(request, DOC_PARAM);
			// TYPE defaults to "rtf" and sets both the content type and the file extension:
			// DOC=invoice with TYPE=pdf downloads "invoice.pdf".
			String type= getMethodParameter(request, TYPE_PARAM, DEFAULT_TYPE);
			// cls and doc go into template paths and the response header, so each must be a single
			// path segment. The check runs before any header is set.
			if (!isSingleSegment(cls) || !isSingleSegment(doc)) {
				throw new SerenaException("[REPORT MODULE] Nome di classe o documento non valido");
			}
			
			// estraggo la condizione in forma xml...
			Element condition=createCondition(request);
		
			String templateDir = getParentModule().getName() + "/" +this.getName()+"/"+cls;//nella dir uso la classe ...
			String templateFile = doc; //...il nome del file e' stabilito dal doc
		
			String defaultTemplateDir = getParentModule().getDefaultName()+
			"/"+this.getName()+"/"+cls;

			this.setContentType("application/"+type);
			response.setHeader("Content-Disposition", "attachment; filename="+templateFile+"."+type);
			DefaultTemplate t = TemplateFactory.getTemplate(defaultTemplateDir, templateDir, templateFile);
			
			// estraggo i dati dal server applicativo e li preparo per la presentazione...
			Document docResponse=retrieveData(t, condition, request);
	
			Element data=ApplicationLibrary.prepareDataForPresentation(docResponse);
			data.setParent(null);
			//elimino il nodo result, che sarebbe nella xserena (definizione di NULL!). Per il report lo tolgo perche' 
			//così non ne tengo conto nelle tabelle (non sempre e' facile modificare componente di generazione della griglia!)
			Element result=data.element("result");
			// With no result element, data.element returns null.
			data.remove(result);
			
			// The two-character sequence backslash-n in the rendered text becomes a real line
			// break.
			return pc.applyTemplate(t, data, request).replace("\\n", "\n");

		} catch(PermissionException e){
			throwException("[REPORT MODULE] Problemi con i permessi", e);
		} catch (DataManagerException e){
			throwException("[REPORT MODULE] Problemi con la query origine dei dati", e);
		} catch (TemplateException e){
			throwException("[REPORT MODULE] Problemi con i template", e);
		} catch (PageComposerException e){
			throwException("[REPORT MODULE] Problemi con page composer", e);
		}
		// Reached only if throwException returns without throwing.
		return null;

	}
	
	/**
	 * Rejects null, any slash or backslash, "." and "..", and NUL. Names such as "a.b" or "..x"
	 * pass.
	 */
	private static boolean isSingleSegment(String name) {
		return name != null && !name.contains("/") && !name.contains("\\")
				&& !name.equals("..") && !name.equals(".") && name.indexOf('\0') < 0;
	}
	
	/**
	 * createComponentCreator
	 * @return component creator per il modulo applicativo <br/>
	 */
	protected ComponentCreator createComponentCreator(){
		return new ReportComponentCreator(getParentModule().getName(), "");
	}
	
	/**
	 * createCondition
	 * @param request - servlet request <br/>
	 */
	protected Element createCondition(HttpServletRequest request){
		Element ret=null;
		// Every parameter except CLS, DOC and TYPE becomes a child element named after it, holding
		// only its first value. With no such parameter the method returns null and the query is
		// built without a condition.
		HashMap<String, Vector<String>> params=ModuleLibrary.getParametersMap(request, 
				getParentModule().getName(), 
				getName());
		
		
		for (String key : params.keySet()) {
			
			if (!key.equals(CLASS_PARAM)&&
					!key.equals(DOC_PARAM)&&
					!key.equals(TYPE_PARAM)){
				if (ret==null){
					ret=DocumentHelper.createElement("condition");
				}
				Element c=ret.addElement(key);
				c.setText(params.get(key).firstElement());
			}
		}
		return ret;
	}
	
	/**
	 * retrieveData 
	 * @param template - template 
	 * @param condition - condition in formato xml
	 * @param request - servlet request <br/>
	 * @return dati 
	 */
	protected Document retrieveData(DefaultTemplate template, Element condition, HttpServletRequest request)
	throws DataManagerException, PermissionException{
		Document docRequest=null;
		if (condition!=null)
			docRequest=QueryFactory.createQueryGet(template, condition);
		else
			docRequest=QueryFactory.createQueryGet(template);
		
		Document ret=ApplicationLibrary.getData(docRequest, request);
		
		return ret;
		
		
	}
	/**
	 * getName 
	 * @return nome del metodo <br/>
	 */
	@Override
	protected String getName() {
		return "give";
	}
	
}
