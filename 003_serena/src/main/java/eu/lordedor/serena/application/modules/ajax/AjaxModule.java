package eu.lordedor.serena.application.modules.ajax;

import eu.lordedor.serena.application.core.modules.DefaultModule;

/**
 * Modulo per il content type xml.
 * 
 * Deve essere utilizzato per fornire risposte di tipo Ajax al client.
 */
public class AjaxModule extends DefaultModule {

	public static final String DEFAULT_NAME = "optionfilter";

	private static final long serialVersionUID = 4742433402137688122L;

	@Override
	public String getDefaultName() {
		return DEFAULT_NAME;
	}

	@Override
	protected void setUpMethods() {
		addMethod(new OptionFilterMethod(this, getDefaultParameters()));
	}

	@Override
	public String getContentType(String method) {
		return "text/xml";
	}

}
