/*
 * Base for module methods that answer with text/xml content instead of the text/html default of
 * DefaultMethod.
 */
package eu.lordedor.serena.application.core.modules;

public abstract class AjaxMethod extends DefaultMethod {

	private static final long serialVersionUID = 2224487058805938725L;
	
	private static final String AJAX_CONTENT_TYPE = "text/xml";
	
	public AjaxMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getContentType() {
		return AJAX_CONTENT_TYPE;
	}
}
