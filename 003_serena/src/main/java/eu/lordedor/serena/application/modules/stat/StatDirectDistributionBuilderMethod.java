/*
 * Builds the distribution query directly from the CLS and ATTR method parameters instead of from
 * the request parameter tree, then reuses the rest of the distribution flow inherited from
 * StatDistributionBuilderMethod.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public class StatDirectDistributionBuilderMethod extends StatDistributionBuilderMethod{
	private static final String METHOD_NAME = "direct-distribution-build";
	
	private static final String PAR_CLS = "CLS";
	private static final String PAR_ATTR = "ATTR";
	
	public StatDirectDistributionBuilderMethod(DefaultModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}
	
	/**
	 * Unlike the parent version, adds no user conditions. The attribute gets the text on so
	 * buildDistributionFilter picks it up as the selected slot; the ID element stays empty, so it
	 * is fetched but never appears in the filter.
	 */
	@Override
	protected Element buildParamsForDistribution(HttpServletRequest request) throws SerenaException
	{
		String cls = getMethodParameter(request, PAR_CLS);
		String attr = getMethodParameter(request, PAR_ATTR);
		
		Document ret=XSerenaLibrary.createSelectQuery(cls);
		XSerenaLibrary.selectServiceElement(ret);
		
		Element root = XSerenaLibrary.selectFirstDataClass(ret);
		Element attribute = root.addElement(attr);
	    attribute.addCDATA("on");
	    root.addElement("ID");
				
		return ret.getRootElement();
	}

}
