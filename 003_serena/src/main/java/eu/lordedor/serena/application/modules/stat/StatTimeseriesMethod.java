package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.stat.timeseries.StatTimeseriesComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;

/**
 * Crea una pagina statistica
 */
public class StatTimeseriesMethod extends StatFilterMethod {
	private static final long serialVersionUID = 8479216127333597459L;
	

	public StatTimeseriesMethod(DefaultModule parentModule,	String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

    
	/** Inizializzo il pageComposer da usare nei metodi per creare la pagina **/
	protected void initPageComposer() {
            // Both creator arguments are this method's name, "timeseries". The page composer is
            // built on that creator.
            cCreator = new StatTimeseriesComponentCreator(getName(), getName());
            pc = new PageComposer(cCreator);
	}
	
	/** Ritorna il nome del metodo **/
	protected String getName() {
            return "timeseries";
	}

}
