package eu.lordedor.serena.application.modules.ajax;

import eu.lordedor.serena.application.core.modules.DefaultModule;

/**
 * Modulo per il content type HTML.
 * 
 * Fornisce funzionalità in modo similare all'AjaxModule, restituendo però
 * le informazioni sotto forma di HTML.
 */
public class HTMLAjaxModule extends DefaultModule {

	public static final String DEFAULT_NAME = "htmlajax";

	private static final long serialVersionUID = 4742433477137688152L;

	@Override
	public String getDefaultName() {
		return DEFAULT_NAME;
	}

	@Override
	protected void setUpMethods() {
		addMethod(new TooltipMethod(this, getDefaultParameters()));
		addMethod(new JQueryAutocompleteMethod(this, getDefaultParameters()));
	}

}
