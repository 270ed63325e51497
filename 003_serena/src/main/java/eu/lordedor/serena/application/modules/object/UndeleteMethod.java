/*
 * Builds an update query from the session id and the CLS and ID method parameters. It adds
 * deletion_flag 0 to the query's first data class element and persists it through setData. The
 * outcome is rendered with the operation-result templates through EditLibrary.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Ripristina un'istanza cancellata logicamente, riportando a 0 il suo deletion_flag.
 */

public class UndeleteMethod extends DuplicateManagerMethod {
	private static final long serialVersionUID = -2313271839416616564L;
	public static final String METHOD_NAME = "undelete"; 
	public static final String CLASS_PARAM = "CLS";
	public static final String ID_PARAM = "ID";

	public UndeleteMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String ret= "";
		String sessionId = request.getSession().getId();
		String instanceName = getMethodParameter(request, CLASS_PARAM);

		String instanceId = getMethodParameter(request, ID_PARAM);
		// The session id goes into the query header alongside the class and instance id.
		Document query = XSerenaLibrary.createUpdateQuery(sessionId, instanceName, instanceId);
		Element instance = XSerenaLibrary.selectFirstDataClass(query);
		// Only the flag is updated; no other field is added to the update.
		instance.add(XmlLibrary.createCDataElement("deletion_flag", "0"));
		Document persistenceResult = setData(query, request);
		// Uses the CLS parameter as the class shown on the result page.
		ret = EditLibrary.buildOperationResult(request, getComposer(), persistenceResult, instanceName, retrieveDefaultTemplateContext("operation-result"), retrieveTemplateContext("operation-result"), 4, false);


		return ret;
	}

}
