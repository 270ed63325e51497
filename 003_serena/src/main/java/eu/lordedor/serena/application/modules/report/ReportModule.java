/*
 * Defines the report module: setUpMethods registers the give, call and year-month report methods,
 * each built with this module and its default parameters, and getDefaultName returns the same text
 * held in MODULE_NAME.
 */
package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.application.core.modules.DefaultModule;

public class ReportModule extends DefaultModule {
	
	private static final long serialVersionUID = -7891545115025675718L;
	public static final String MODULE_NAME="report";

	@Override
	protected void setUpMethods() {
		this.addMethod(new ReportGiveMethod(this,this.getDefaultParameters()));
		this.addMethod(new ReportCallMethod(this,this.getDefaultParameters()));
		this.addMethod(new ReportGiveYearMonthMethod(this,this.getDefaultParameters()));

	}
	@Override
	public String getDefaultName() {
		return "report";
	}	

}
