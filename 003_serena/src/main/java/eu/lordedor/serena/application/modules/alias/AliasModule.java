/*
 * Treats the method segment of the request as an alias and always ends by throwing a
 * RedirectException, to the resolved address or to "Index" when resolution yields null. No methods
 * are registered, so every call lands in doMethod.
 */
package eu.lordedor.serena.application.modules.alias;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AliasModule extends DefaultModule {
	private static final String MODULE_NAME = "alias";
	
	@Override
	protected void setUpMethods() {}

	@Override
	public String doMethod(String method, HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		String address = AliasCache.getInstance().resolveAlias(request, method);				
		if (address == null)
			address = "Index";
		
		throw new RedirectException(address);		
	}

	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}
}
