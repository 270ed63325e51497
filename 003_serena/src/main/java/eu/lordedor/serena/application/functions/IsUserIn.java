package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Serena functions which tells ("true"/"false") whether the current user is in the given group.
 *
 */
public class IsUserIn extends DefaultFunction {

    /**
     * The function's name, as used in templates.
     */
    private static final String FUNCTION_NAME = "FUN_IS_USER_IN";

    /**
     * The name of the parameter which specifies the group to check.
     */
    private static final String PARAM_PARAM = "group";


    /*
     * (non-Javadoc)
     * 
     * @see eu.lordedor.serena.presentation.functions.DefaultFunction#getFunctionName()
     */
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }


    /*
     * (non-Javadoc)
     * 
     * @see eu.lordedor.serena.presentation.functions.DefaultFunction#doMethod(javax.servlet.http.HttpServletRequest,
     * java.util.Map)
     */
    public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
        String ret = "";
        // Without a "group" parameter the answer is "false", and the current user is never looked
        // up.
        String fieldParam = retrieveParam(params, PARAM_PARAM, null);
        if (fieldParam == null) {
            ret = "false";
        } else {
            User loggedUser = retrieveCurrentUser(request);
            // The result is always the literal string "true" or "false", for use in templates.
            if (loggedUser.isUserIn(fieldParam)) {
                ret = "true";
            } else {
                ret = "false";
            }
        }
        return ret;
    }

    /*
     * Retrieves the current logged user.
     * 
     * @param request the current request
     * 
     * @return the user
     */
    private User retrieveCurrentUser(HttpServletRequest request) {
    	// Same lookup as in GetUserInfoFunction, whose helper is private and so cannot be shared.
    	return ApplicationLibrary.retrieveCurrentUser(request);
    }

}
