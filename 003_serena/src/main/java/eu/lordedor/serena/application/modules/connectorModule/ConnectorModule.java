/*
 * Registers itself under the name "connector" and exposes one ConnectorMethod built with the
 * module's default parameters.
 */
package eu.lordedor.serena.application.modules.connectorModule;

import eu.lordedor.serena.application.core.modules.DefaultModule;

public class ConnectorModule extends DefaultModule{
	
	private static final String MODULE_NAME = "connector";


	public ConnectorModule(){

	}
	
	@Override
	protected void setUpMethods() {
		this.addMethod(new ConnectorMethod(this, getDefaultParameters()));
	}
	
	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}

}
