/*
 * Renders a statistics filter page for the class named by the CLS method parameter and supplies
 * the user's filter condition to subclasses. doMethod hands the class to composeFilterPage, which
 * loads the template, fills it with data from a GET query built from that template, and replaces
 * @CONDITION@ with the XML of the condition retrieveCondition derives from the request. Subclasses
 * must build cCreator and pc in initPageComposer, which the constructor calls.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ListMethod;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.exception.SerenaException;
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
import org.dom4j.DocumentException;
import org.dom4j.Element;

public abstract class StatFilterMethod extends DefaultMethod{
	private static final long serialVersionUID = 8479216127333597459L;
	
	private static final String CLASS_PARAM = "CLS";
	private static final String CONDITION_LABEL = "@CONDITION@";
	protected ComponentCreator cCreator;
	protected PageComposer pc;
	
	public StatFilterMethod(DefaultModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
		// Runs before subclass field initialisers, so an override can rely only on what the
		// superclass has already set up.
		initPageComposer();
	}

	protected abstract void initPageComposer();
	
	@Override
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		
		String cls = getMethodParameter(request,CLASS_PARAM);
		
		String ret = composeFilterPage(cls, request);
		
		return ret;
	}
	
	private String composeFilterPage(String cls, HttpServletRequest request) throws SerenaException {
		String content="";
		try {
			// The template path is module default name plus method name, e.g. stat/distribution,
			// with the module's own name as the second path.
			DefaultTemplate template = TemplateFactory.getTemplate(getParentModule()
					.getDefaultName()
					+ "/" + getName(), getParentModule().getName() + "/"
					+ getName(), cls, true, false);
			Element data = retrieveData(template,cls,request);
			content = pc.applyTemplate(template, data, request);
			
			// The condition XML is inserted unchanged into the rendered page at @CONDITION@.
			String conditionLabel=retrieveCondition(cls, request).asXML();
			
			content=content.replace(CONDITION_LABEL, conditionLabel);
			
		} catch (TemplateException e) {
			throwException("[STAT FILTER MODULE->composeFilterPage] Problemi con i template",e);
		} catch (PageComposerException e) {
			throwException("[STAT FILTER MODULE->composeFilterPage] Problemi con page composer",e);
		} catch (IndexQueryException e) {
			throwException("[STAT FILTER MODULE->composeFilterPage] Problemi nel leggere la Query String",e);
		}
		return content;
	}
	
	private Element retrieveData(DefaultTemplate template,String className, HttpServletRequest request) throws IndexQueryException {
		Document data = QueryFactory.createQueryGet(template, "");
		Element ret = ApplicationLibrary
		.prepareDataForPresentation(data);
		
		return ret;
	}
	
	/**Riceve dal metodo list della classe indicata una query con la condizione prego per l'uso
	 * @param className
	 * @param request 
	 * @return
	 * @throws IndexQueryException 
	 */
	protected Element retrieveCondition(String className, HttpServletRequest request) throws IndexQueryException{	
		// Reuses the class's list method to parse the posted filter form: a ListMethod set up with
		// class=<name> and the class's interface definition builds a GET query from the request,
		// and the first condition element anywhere in it is returned, or null if there is none.
		String[] listDefaultParameters = new String[1];
		listDefaultParameters[0] = "class="+className;
		ListMethod listMethod = new ListMethod(getParentModule(),listDefaultParameters);
		try {
			listMethod.setInterfaceRoot(BeanCache.getInstance().getInterfaceBean(className));
		} catch (DocumentException e) {
			// A failure reading the interface definition surfaces as an IndexQueryException
			// without the original cause.
			throw new IndexQueryException("[STAT FILTER METHOD] Problemi nel leggere il file di interfaccia");
		}
		Document filterData = listMethod.buildQueryGetFromHttpPost(request);

		Element ret = selectConditionElement(filterData);

		return ret;
		
	}

	/**Ritorna il primo elemento condition dell'intera query.
	 * @param query
	 * @return
	 */
	private Element selectConditionElement(Document query) {
		return (Element) query
	.selectSingleNode("//condition");
	}
	
}
