package eu.lordedor.serena.application.modules.admin;

import eu.lordedor.serena.application.core.modules.DefaultModule;

/**
 * Modulo di amministrazione, composto da metodi interessanti per questioni
 * amministrative.
 */
public class AdminModule extends DefaultModule {
	/** Il nome di default del modulo */
	public static final String DEFAULT_NAME = "admin";

	/**
	 * Restituisce il nome di default del modulo.
	 */
	@Override
	public String getDefaultName() {
		return DEFAULT_NAME;
	}

	@Override
	protected void setUpMethods() {
		addMethod(new ThemeEditMethod(this, getDefaultParameters()));
	}
}
