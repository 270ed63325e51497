/*
 * Serves the page where a user sets filters and starts a distribution statistic for the current
 * class. doMethod resolves the class from the request and loads the "stat/filter-distribution"
 * template for it. It points the form action at the module's stat-distribution-result page and
 * fills the title and an optional description from the class's interface bean. The filter fields
 * come from a PageComposer whose creator, ObjectFilterDistributionComponentCreator, decides which
 * fields appear. Template, document and composer failures all go through throwException with the
 * same message.
 */
package eu.lordedor.serena.application.modules.object.stat;

import eu.lordedor.serena.application.modules.object.ObjectMethod;
import eu.lordedor.serena.application.modules.object.ObjectModule;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Prepara un form per immissione e avvio distribuzione
 */
public class FilterDistributionMethod extends ObjectMethod {

	/** serial id */
	private static final long serialVersionUID = 7828695850715234418L;

	/** Nome del metodo */
	private static final String METHOD_NAME = "filter_distribution";

	private static final String DESCRIPTION_BLOCK = "DESCRIPTION";
	private static final String DESCRIPTION_TAG = "CLASS_DESCRIPTION";

	/** Parametro per il nome del modulo */
	private static final String MODULE_NAME_PARAM  = "@MODULE@";

	private static final String RESULT_LINK = "?q=@MODULE@/stat-distribution-result";

	public FilterDistributionMethod(ObjectModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		String result = "";
		try {
			// This must run first, because it sets currentClass, which the template, the action
			// link and the bean lookup all use.
			setUpCurrentClass(request);
			ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate("stat/filter-distribution", currentClass));
			// For example, base URL "/app/", module "object" and class "persona" give
			// "/app/?q=object/stat-distribution-result&amp;p=persona". The ampersand is written as
			// an entity because it ends up inside HTML.
			String action = ConstantsBaseLibrary.getBaseURL() + RESULT_LINK.replace(MODULE_NAME_PARAM, getParentModule().getName())
				+ "&amp;" + "p" + "="+ currentClass;

			template.replaceTag("ACTION", action);
			PageComposer composer = new PageComposer(new ObjectFilterDistributionComponentCreator(getParentModule().getName(),"stat/filter-distribution") );

			// The "filter" skeleton is the data the composer walks to build one component per
			// field.
			Element data =getXmlDataSkeleton("filter", getCurrentClass(), request);
			// The interface root must be set here, before the title and description are read from
			// it below.
			setInterfaceRoot(BeanCache.getInstance().getInterfaceBean(currentClass));
			template.replaceTag("TITLE", getTemplateTitle(getInterfaceRoot()));

			String description = this.getInterfaceRoot().elementText("description");
			// The description block is published only when the interface bean has a description
			// element; otherwise the block is never published.
			if(description != null){
				template.replaceTagInBlock(DESCRIPTION_TAG, DESCRIPTION_BLOCK, description);
				template.publishBlock(DESCRIPTION_BLOCK);
			}


			template.replaceTag("TITLE", getTemplateTitle(getInterfaceRoot()));

			// All tags and blocks are set before publish, and the composer then runs on the
			// published template.
			template.publish();

			result = composer.applyTemplate(template, data, request);


		} catch (TemplateException e) {
			throwException("[FilterDistribution]->problemi con template", e);
		} catch (DocumentException e) {
			throwException("[FilterDistribution]->problemi con template", e);
		} catch (PageComposerException e) {
			throwException("[FilterDistribution]->problemi con template", e);
		}
		return result;
	}
	@Override
	protected String getName() {
		return FilterDistributionMethod.METHOD_NAME;
	}

}
