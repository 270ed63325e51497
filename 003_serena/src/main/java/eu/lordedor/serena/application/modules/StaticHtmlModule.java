/*
 * Renders a static HTML page on each request. It loads the template named by the first two default
 * parameters and passes it through a PageComposer whose component creator carries this module's
 * name.
 */
package eu.lordedor.serena.application.modules;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Modulo utilizzato per inserire all'interno dell'albero connect dei riferimenti a pagine html statiche.
 */
public class StaticHtmlModule extends DefaultModule {

	private static final long serialVersionUID = 8384920211604389535L;
    private static final String MODULE_NAME = "statichtml";
	
    @Override
	protected void setUpMethods() { }

	@Override
	public String doMethod(String method, HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		
		try {
			String[] modulePars = getDefaultParameters();
			// The template is loaded anew on every call; nothing is kept between requests.
			ActiveTemplate template = ActiveTemplate.load(modulePars[0], modulePars[1]);
			PageComposer pac = new PageComposer(new BaseComponentCreator(getName(), "", ""));
			return pac.applyTemplate(template, null, request);
		} catch (TemplateException e) {
			// A template that cannot be loaded yields a null result after its stack trace is
			// printed.
			e.printStackTrace();
			return null;
		}
		
	}

	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}
}
