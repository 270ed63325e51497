/*
 * Shows the distribution filter page through StatFilterMethod, selecting templates and components
 * under the name distribution.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.stat.distribution.StatDistributionComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;

public class StatDistributionMethod extends StatFilterMethod{

	private static final long serialVersionUID = 8801418535015425515L;

	public StatDistributionMethod(DefaultModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected void initPageComposer() {
		// Called from the StatFilterMethod constructor; it must set pc, which composeFilterPage
		// uses to render the page.
		cCreator = new StatDistributionComponentCreator(getName(),getName());
		pc = new PageComposer(cCreator);
	}

	@Override
	protected String getName() {
		return "distribution";
	}

}
