package eu.lordedor.serena.application.modules.ajax;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Metodo utilizzato dalla libreria jQuery per autocompletare il testo degli
 * input.
 * 
 * Il metodo deve essere richiamato:
 * ajax/htmlajax/autocomplete[?cls=][&slot=][&lw=][&display1=][&display2=]...
 * 
 * cls contiene il nome della classe di cui fare la getDataClass con una certa
 * query.
 * 
 * slot contiene il nome del campo su cui fare la query
 * 
 * lw è la parola da cercare di completare
 * 
 * display 1-10 sono i campi da fetchare oltre ad slot
 * 
 * In ogni caso una volta presi i dati dal sistema si tirano fuori i campi, poi
 * si riduce la lista ad elementi unici.
 */
public class JQueryAutocompleteMethod extends DefaultMethod {

	private static final long serialVersionUID = 1L;

	private static final String METHOD_NAME = "autocomplete";

	private static final String CLS_PARAM = "cls";

	private static final String SLOT_PARAM = "slot";
	private static final String VALUE_QS_PARAM = "lw";

	private static final String DISPLAY_PARAMETER_NAME = "display";

	public JQueryAutocompleteMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
		// i valori sono testo semplice, non HTML
		setContentType("text/plain");
	}

	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String cls = getMethodParameter(request, CLS_PARAM, null);
		String ret = "";
		
		if (cls != null) {
			Document query = XSerenaLibrary.createSelectQuery(cls);
			Element query_root = XSerenaLibrary.selectFirstDataClass(query);
			
			String slot = getMethodParameter(request, SLOT_PARAM, null);
			
			if (slot != null) {
				Element condition = DocumentHelper.createElement(slot);
				String val = null;
				try {
					val = getParam(request, VALUE_QS_PARAM);
				} catch (IndexQueryException e) {
					val = null;
				}
				
				if (val != null && !val.equals("")) {
					condition.setText(val);
					XSerenaLibrary.addOperator(condition, "like");
					XSerenaLibrary.addCondition(query_root, condition);
					XSerenaLibrary.addTarget(query_root, "?");
					query_root.addElement(slot);
					query_root.addElement("ID");
					
					for (int i = 1; i <= 10; i++) {
						String param = DISPLAY_PARAMETER_NAME + i;
						String value = getMethodParameter(request, param, null);
						if (value != null) {
							query_root.addElement(value);
						}
					}
					
					XSerenaLibrary.addTargetLevels(query_root, 1);
					
					Document data = ApplicationLibrary.getData(query, request);

					List res_list = data.selectNodes(".//" + cls);
					Vector<String> tmpVector = new Vector<String>();
					if (res_list != null && !res_list.isEmpty()) {
						for (Element d : (List<Element>) res_list) {
							String theElemVal = d.elementText(slot);

							for (int i = 1; i <= 10; i++) {
								String param = DISPLAY_PARAMETER_NAME + i;
								String value = getMethodParameter(
										request, param, null);
								if (value != null) {
									value = d.elementText(value);
									theElemVal += "|" + value;
								}
							}
							
							if (!tmpVector.contains(theElemVal)) {
								tmpVector.add(theElemVal);
							}
						}
					}
					
					for (String anItem: tmpVector) {
						anItem += "\n";
						ret += anItem;
					}
					
				}

			}
		}
		return ret;
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

}
