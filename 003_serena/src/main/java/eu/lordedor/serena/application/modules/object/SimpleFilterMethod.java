/*
 * Adapts FilterMethod for a simpler filter page by overriding its template, component creator and
 * template-redefinition hooks. The template comes from the method's default and specific contexts
 * for the current class, and the component creator reuses the components registered under filter.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.ObjectFilterComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;

public class SimpleFilterMethod extends FilterMethod {

	private static final long serialVersionUID = 1L;
	public static final String METHOD_NAME = "simplefilter";
	

	public SimpleFilterMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}
	
	@Override
	protected String propagateTemplateRedef(HttpServletRequest request) {
		// A missing t parameter becomes the text null before encoding; the &amp; separator is
		// there because the fragment is written into HTML.
		return "&amp;t="+ApplicationLibrary.encodeQueryValue(String.valueOf(request.getParameter("t")));		
	}
	
	@Override
	protected ComponentCreator createComponentCreator() {
		// Passes filter rather than this method's name, so it uses the same components as the
		// plain filter.
		return new ObjectFilterComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(), "filter", getCurrentClass());
	}
	
	@Override
	protected ActiveTemplate getTemplate(HttpServletRequest request) throws TemplateException {
		// Uses currentClass, so the class must already be set before this hook runs.
		return new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(),retrieveTemplateContext(),currentClass));
	}
	
	@Override
	protected String getName() {
		return METHOD_NAME;
	}
	
}
