/*
 * Loads the detail-edit query kept in the session, takes its first data class element and turns it
 * into an update. The update adds deletion_flag 0 and a condition on the ID method parameter. The
 * query is then persisted through setData, and the outcome is rendered with the operation-result
 * templates through EditLibrary.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Riesegue come aggiornamento l'ultima query di edit del dettaglio salvata in sessione,
 * riportando a 0 il deletion_flag dell'istanza indicata dal parametro ID.
 */

public class ReplaceMethod extends DuplicateManagerMethod {
	private static final long serialVersionUID = -2313271839416616564L;
	public static final String METHOD_NAME = "replace"; 
	public static final String ID_PARAM = "ID";

	public ReplaceMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String ret= "";
		try {
			// When the session attribute is missing, String.valueOf yields the text null, which
			// does not parse and ends in the DocumentException branch.
			Document query = DocumentHelper.parseText(String.valueOf(request.getSession().getAttribute("LAST_QUERY_DETAIL_EDIT")));
			Element instance = XSerenaLibrary.selectFirstDataClass(query);
			// Continues with the element that addOperationUpdate returns rather than the one
			// selected above.
			instance = XSerenaLibrary.addOperationUpdate(instance);
			instance.add(XmlLibrary.createCDataElement("deletion_flag", "0"));
			String instanceId = getMethodParameter(request, ID_PARAM);
			Element condition = XmlLibrary.createCDataElement("ID", instanceId);
			XSerenaLibrary.addCondition(instance, condition);
			Document persistenceResult = setData(query, request);

			// The element's own name serves as the class for the result page.
			ret = EditLibrary.buildOperationResult(request, getComposer(), persistenceResult, instance.getName(), retrieveDefaultTemplateContext("operation-result"), retrieveTemplateContext("operation-result"), 4, false);

		} catch (DocumentException e) {
			throwException("La query non e' presente in sessione oppure e' mal formata", e);
		}
		return ret;
	}

}
