/*
 * Turns a request from the old client into a dom4j "condition" element and sets the method's
 * current class. When the request carries a "p" parameter, it is read as a slash-separated path:
 * the first segment names the class, and later segments, tagged by a three-character prefix,
 * either nest a new element or set CDATA on the deepest one. Without "p", the module's default
 * parameters supply the class and comparison conditions, and each comparison becomes a flat child
 * element carrying an operator attribute.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.modules.object.ObjectMethod;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.logging.LogService;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Methods used to manage queries coming from old SERENA client
 * (the client does not elaborate xml query strings)
 * The query is converted into an xml query string to be run by default modules
 *
 */
public class OldQueryUtilities {

	@SuppressWarnings("unused")
	public static Element buildConditionFromOldQueryString(HttpServletRequest request, DefaultModule module, ObjectMethod method) {
		
		String dimension = null, orderBy = null, className = null;
		ArrayList<ModuleParameter> parameters;
		
		@SuppressWarnings("unused")
		String sessionId = request.getSession().getId();

		Element ret = DocumentHelper.createElement("condition");
		
		String paramsStr = "";
		try {
			// A missing "p" surfaces as IndexQueryException; the catch block then handles the
			// default-parameter case and returns from inside it.
			paramsStr = ModuleLibrary.getParam(request, "p");
        }
		catch (IndexQueryException e) {
			//There is no p specified
			String aPar;
			String[] modulePars = module.getDefaultParameters();
            parameters = new ArrayList<ModuleParameter>();
            for (String aPar2 : modulePars) {
                aPar = aPar2;
                // Settings are recognised by substring in the order dimension, order, class, so a
                // comparison whose text contains one of these words is taken as that setting. The
                // value is the piece after the first "=", e.g. "class=person" gives "person".
                if (aPar.contains("dimension")) {
                    dimension = aPar.split("=")[1];
                }
                else {
                    if (aPar.contains("order")) {
                        orderBy = aPar.split("=")[1];
                    }
                    else {
                        if (aPar.contains("class")) {
                            className = aPar.split("=")[1];
                            method.setCurrentClass(className);
                        }
                        else {
                            //It is a compare
                            ModuleParameter aQPar2 = new ModuleParameter();
                            boolean relSymOk = false;
                            // The first operator in the list's order that occurs in the text is
                            // used, and split treats it as a regular expression; e.g. "age>18"
                            // with ">" gives name "age" and value "18".
                            for (String aRelSym : ObjectMethod.DEF_ALLOWED_OPERATORES) {
                                if (aPar.indexOf(aRelSym) > -1) {
                                    String[] splitted = aPar.split(aRelSym);
                                    aQPar2.parName = splitted[0];
                                    aQPar2.parValue = splitted[1];
                                    aQPar2.parSymbol = aRelSym;
                                    relSymOk = true;
                                    break;
                                }
                            }
                            if (relSymOk) {
                                parameters.add(aQPar2);
                            }
                            else {
                                LogService.getInstance().warn(
                                		"OldQueryUtilities->buildConditionFromOldQueryString: default module condition has been found with unidentified relational symbol: ignoring it...");
                            }
                        }
                    }
                }
            }
            // currentElement never moves here, so every comparison is a direct child of the
            // condition element that is returned.
            Element currentElement = ret;
            for (ModuleParameter fetchedPar : parameters) {
                Element attrElement = currentElement.addElement(fetchedPar.parName);
                attrElement.addAttribute("operator", fetchedPar.parSymbol);
                attrElement.setText(fetchedPar.parValue);
            }
            return currentElement;
		}
		
		Element currentElement = ret;
		// Example: "person/_c_addr/_a_city/_v_Rome" sets class person and yields
		// condition/addr/city with CDATA "Rome". Each _c_ or _a_ segment goes one level deeper and
		// never back up.
		String[] splittedParamStr = paramsStr.split("/");
		method.setCurrentClass(splittedParamStr[0]);
		for (int i = 1; i < splittedParamStr.length; i++) {
			String attr = splittedParamStr[i];
			String prefix = attr.substring(0, 3);
			String value = attr.substring(3, attr.length());
			// Segments with any other prefix are skipped.
			if (prefix.equals("_c_") || prefix.equals("_a_")) {
				currentElement = currentElement.addElement(value);
			}
			else if (prefix.equals("_v_")) {
				XmlLibrary.setCDATA(currentElement, value);
			}
		}

		return ret;
	}
}
