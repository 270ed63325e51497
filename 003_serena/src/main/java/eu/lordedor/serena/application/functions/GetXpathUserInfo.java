package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.logging.LogService;

import org.dom4j.Element;

/**
 * Serena functions which retrieves informations about the current user,
 * using a generic xpath, relative to the user's complete xml.
 *
 */
public class GetXpathUserInfo extends GetUserInfoFunction {

    /**
     * The function's name, as used in templates.
     */
    private static final String FUNCTION_NAME = "FUN_GET_XPATH_USER_INFO";

    /*
     * (non-Javadoc)
     * 
     * @see eu.lordedor.serena.application.functions.GetUserInfoFunction#getFunctionName()
     */
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }


    /*
     * (non-Javadoc)
     * 
     * @see eu.lordedor.serena.application.functions.GetUserInfoFunction#retrieveUserField(eu.lordedor.serena.auth.User,
     * java.lang.String)
     */
    @Override
    protected String retrieveUserField(User loggedUser, String fieldParam) {
        // Here fieldParam is an XPath evaluated against the user's complete XML, and the text of
        // the first match is returned. The inherited default "username" therefore selects a child
        // element named username.
        String ret = "";
        // qui prendiamo fieldParam come xpath!!
        Element retElement = (Element) loggedUser.getComplete_xml().selectSingleNode(fieldParam);
        if (retElement != null) {
            ret = retElement.getText();
        } else {
        	// No match is logged and gives an empty string, as for an unknown field in the parent.
        	LogService.getInstance().warn("[" + FUNCTION_NAME + "] parametro non trovato:" + fieldParam);
            ret = "";
        }
        return ret;
    }


}
