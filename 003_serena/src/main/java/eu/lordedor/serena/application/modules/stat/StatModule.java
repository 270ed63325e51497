/*
 * Registers the stat module's methods, each built with this module and its default parameters, and
 * names the module stat; that name prefixes template paths, e.g. stat/distribution.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;

public class StatModule extends DefaultModule{


	private static final long serialVersionUID = 2430767942274792492L;
	private static final String MODULE_NAME="stat";
	
	@Override
	protected void setUpMethods() {
		addMethod(new StatDistributionMethod(this,this.getDefaultParameters()));
		addMethod(new StatTimeseriesMethod(this,this.getDefaultParameters()));


		
		addMethod(new StatDistributionBuilderMethod(this,this.getDefaultParameters()));
		addMethod(new StatDirectDistributionBuilderMethod(this,this.getDefaultParameters()));
		addMethod(new StatTimeseriesBuilderMethod(this,this.getDefaultParameters()));
	}

	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}
}
