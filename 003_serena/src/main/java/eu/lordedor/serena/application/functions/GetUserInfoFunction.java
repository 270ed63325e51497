package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Serena functions which retrieves informations about the current user,
 * using a predefined field.
 *
 */
public class GetUserInfoFunction extends DefaultFunction {

    /**
     * The function's name, as used in templates.
     */
    private static final String FUNCTION_NAME = "FUN_GET_USER_INFO";

    /**
     * The name of the parameter which specifies the user's name field to retrieve.
     */
    private static final String PARAM_PARAM = "param";

    private static final String USERNAME_FIELD = "username";

    private static final String NAME_FIELD = "name";

    private static final String ID_FIELD = "id";

    private static final String COMPLETE_ADDRESS_FIELD = "complete_address";

    /**
     * Default value used if none is specified.
     */
    private static final String PARAM_DEFAULT = USERNAME_FIELD;

    // xpath per la composizione dell'indirizzo
    private static final String XPATH_INDIRIZZO = "./indirizzo";
    private static final String XPATH_CAP = "./cap";
    private static final String XPATH_LOCALITA = "./localita";
    private static final String XPATH_NUMERO_CIVICO = "./numeroCivico";


    /**
     * @see DefaultFunction#getFunctionName()
     */
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    /**
     * Switches through the possible user fields, retrieving it.
     *
     * @see DefaultFunction#doMethod(javax.servlet.http.HttpServletRequest, java.util.Map)
     */
    public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
        String ret = "";

        // When the template gives no "param", the username is returned.
        String fieldParam = retrieveParam(params, PARAM_PARAM, PARAM_DEFAULT);
        User loggedUser = retrieveCurrentUser(request);

        ret = retrieveUserField(loggedUser, fieldParam);
        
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
    	return ApplicationLibrary.retrieveCurrentUser(request);
    }

    /*
     * Retrieves the requested field from the input User
     * 
     * @param loggedUser
     * @param fieldParam
     * @return the value of the field, or a blank string if the field is not a predefined one
     */
    protected String retrieveUserField(User loggedUser, String fieldParam) {
        String ret = "";
        // Matching ignores case, so "Name" and "NAME" both select the name field. For that reason
        // the field constants must stay lowercase.
        fieldParam = fieldParam.toLowerCase();
        if (fieldParam.equals(USERNAME_FIELD)) {
            ret = loggedUser.getUsername();
        } else if (fieldParam.equals(ID_FIELD)) {
            ret = loggedUser.getId();
        } else if (fieldParam.equals(NAME_FIELD)) {
            ret = loggedUser.getName();
        }else if (fieldParam.equals(COMPLETE_ADDRESS_FIELD)) {
        	// compone l'indirizzo come "indirizzo numeroCivico,cap localita"
        	Element userElement = loggedUser.getComplete_xml();        	
        	Element indirizzo = (Element)userElement.selectSingleNode(XPATH_INDIRIZZO);
        	Element localita = (Element)userElement.selectSingleNode(XPATH_LOCALITA);
        	Element cap = (Element)userElement.selectSingleNode(XPATH_CAP);
        	Element numeroCivico= (Element)userElement.selectSingleNode(XPATH_NUMERO_CIVICO);
        	
              
        	// Builds "indirizzo numeroCivico,cap localita". With all four parts, e.g. "Via Roma",
        	// "5", "00100", "Roma", the result is "Via Roma 5,00100 Roma " and keeps its trailing
        	// space.
        	String address = "";
        	if(indirizzo != null) {
        		address += indirizzo.getText() + " ";
        	} 
        	if(numeroCivico != null) {
        		address += numeroCivico.getText();
        	}
        	// The comma is always appended, even when street and number are both missing. The
        	// checks below rely on this.
        	address +=",";
        	if(cap != null) {
        		address +=cap.getText() + " ";
        	}
        	if(localita != null) {
        		address +=localita.getText() + " ";
        	}
        	// With no part present the value is just ",", which is returned as an empty string.
        	if(address.trim().equals(",")) {
                address = "";
            }
        	// With only cap and localita the leading comma is dropped and the text trimmed, e.g.
        	// ",00100 Roma " becomes "00100 Roma".
        	if(address.trim().startsWith(",")) {
        		address =address.trim().substring(1);
        	}
        	ret = address;
        } else {
        	// An unknown field name is logged and yields an empty string rather than an exception.
        	LogService.getInstance().warn("[" + FUNCTION_NAME + "] parametro non trovato:" + fieldParam);
            ret = "";
        }
        return ret;
    }
    
    


}
