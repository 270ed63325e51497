package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.complexDetail.ComplexDetailComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Methodo da utilizzare per il dettaglio oggetto composto come la detail normale, con template, query e componenti.
 */
public class ComplexDetailMethod extends ComplexObjectMethod {

	private static final long serialVersionUID = 1L;

	/**
	 * Nome del metodo
	 */
	public static final String METHOD_NAME = "complex_detail";

	public static final String CLASS_QUERY_PARAM = "CLS";

	private static final String ID_QUERY_PARAM = "ID";

	/**
	 * Se questo parametro è settato viene utilizzato come nome di template
	 */
	private static final String TEMPLATE_NAME = "TPL";

	public ComplexDetailMethod(ObjectModule parentModule, String[] defaultParameters){
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	/**
	 * Method executor
	 */
	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String ret = "";
		try {		
			String id = getMethodOptionalParameter(request, ID_QUERY_PARAM);			
			String cls = getMethodOptionalParameter(request, CLASS_QUERY_PARAM);			
			// TPL wins when present. Otherwise the class name from CLS is used as the template
			// name.
			String templateName = getMethodParameter(request, TEMPLATE_NAME,cls);
			
			// Both TPL and CLS are missing, so there is no template to load.
			if(templateName==null){			
				throw new IndexQueryException("Template o classe necessari", "missing_required_parameter");
			}			

			DefaultTemplate template = createTemplate(request, templateName);

			Element data = DocumentHelper.createElement("service");
			
			//estraggo i dati
			Document query=null;
			// Without an ID, the query comes from the template alone. With an ID, it is restricted
			// to that instance.
			if(id==null){
				query =	QueryFactory.createQueryGet(template);
			}else{
				query =	QueryFactory.createQueryGet(template,id);
			}
			
			for(Document q : QueryFactory.splitComplexQuery(query))
			{				
				//decido in base a CLS e/o a ID qual'è il dato da mostrare a schermo
				currentClass=XSerenaLibrary.selectFirstDataClass(q).getName();
				
				Element condition=XSerenaLibrary.selectFirstDataClass(q).element("condition");				
				//Se la classe non corrisponde a quella richiesta come parametro
				//e quindi ottenuta per profondità or rispetto alla pk allora tolgo le
				//condizioni
				if (!currentClass.equals(cls)&&condition!=null){
					// Related classes are fetched without the condition. Only the requested class
					// is filtered by it.
					condition.getParent().remove(condition);
				}
				
				Document currentData=ApplicationLibrary.getData(q, request);		
				
                //estraggo le tuple e le aggiungo al documento risultato
                List<Element> partialDatas=XSerenaLibrary.selectDataClasses(currentData);
                for(Element partialData : partialDatas)
                {
                    // Rows are detached from the query result so they can be moved under the
                    // "service" element.
                    partialData.setParent(null);
                	data.add(partialData);
                }
			}

			if( data != null ){
				data.setParent(null);
				// The "result" element returned with the data is taken out before templating, so
				// the components see only data rows.
				Element result=data.element("result");
				data.remove(result);

				/* creo un componentCreator */
				ComponentCreator cCreator = createComponentCreator();

				/* istanzio il page composer */
				PageComposer pc = new PageComposer(cCreator);
	
				// popolo il template
		       ret = pc.applyTemplate(template, (Element) data.clone(), request);
		       // The template receives a clone of the data, then the output is post-parsed with
		       // this module's and method's names.
		       ret=EditLibrary.postParsing(ret, getParentModule().getName(), getName());
			}
		}
		catch (TemplateException e)
		{
			throwException("[ComplexEditMethod]->problemi con i template",e);
		}
		catch(PermissionException e)
		{ 
			throwException("[COMPLEX DETAIL EDIT METHOD] Problemi di permessi",e);
		}
		
		catch(DataManagerException e) 
		{
			throwException("[COMPLEX DETAIL EDIT METHOD] Errore datamanager",e);
		}catch(PageComposerException e){
			// Delegated so subclasses can handle page composer errors differently. This
			// implementation turns them into an exception.
			handlePageComposerException(e,request,response);
		}
		
		return ret;
	}

	/**
	 * Crea il template per la classe indicata
	 * @param request
	 * @param className
	 * @return
	 * @throws TemplateException
	 * @throws SerenaException
	 */
	protected DefaultTemplate createTemplate(HttpServletRequest request, String className ) throws TemplateException, SerenaException {
		DefaultTemplate template = TemplateFactory.getTemplate(
				retrieveDefaultTemplateContext(), 
				retrieveTemplateContext(), 
				className, 
				true
		);
		return template;
	}

	/*
	 * @see eu.lordedor.serena.application.modules.object.ComplexObjectMethod#createComponentCreator()
	 */
	@Override
	public ComponentCreator createComponentCreator() {
		ComponentCreator cCreator=new ComplexDetailComponentCreator(
                    getParentModule().getDefaultName(), getParentModule().getName(), getName(), getCurrentClass());
		return cCreator;
	}

	
	protected PageComposer createPageComposer(HttpServletRequest request, ComponentCreator cCreator) throws SerenaException {
		PageComposer pC=new PageComposer(cCreator);
		return pC;
	}

	

	/**
	 * A PermissionException becomes a DataManagerException with the same short message. The
	 * original is only logged.
	 */
	protected Document getResult(HttpServletRequest request, Document query) throws IndexQueryException, DataManagerException{
		 Document ret = null;
		try {
			ret = ApplicationLibrary.getData(query, request);
		} catch (PermissionException e) {
			String errorMsg = "Problemi di permessi";
			LogService.getInstance().error("[COMPLEX DETAIL METHOD] "+errorMsg ,e);
			throw new DataManagerException(errorMsg);
		}
		return ret;
	}

	/**
	 * Quede excption si verificano perché nella creazione della pagina viene 
	 * valocato il template a partire dalla definizione dei componenti.
	 * @throws SerenaException 
	 */
	protected String handlePageComposerException(PageComposerException e, HttpServletRequest request, HttpServletResponse response)
	throws SerenaException {
		String errorMsg = "[ComplexEditMethod]-problemi con i template";
		throwException(errorMsg,e);

		// Reached only if throwException returns without throwing.
		return null;
	}
}
