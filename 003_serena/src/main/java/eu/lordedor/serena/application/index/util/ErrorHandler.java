/*
 * Builds the _system_error XML element that reports an error, and a request document that wraps
 * it, filling the element's ID and message text from a stored _system_error record looked up by
 * code and language. createErrorElement sends the query from create_error_query through the shared
 * persistence handle. It then picks the message by execution mode and fills in @PAR_i@
 * placeholders. createErrorDocument wraps that element in a get service, and getErrorMessage reads
 * the message back from an element shaped this way.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;

import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ErrorHandler {
	/**
	 * Read once when the class loads, so every lookup in this class goes through this one handle.
	 */
	private final static DataManagerHome persistence = Index.getPersistence().getRealPersistence();
	
	/**
	 * Relative to a _system_error element: createErrorElement prefixes it to search query results,
	 * and getErrorMessage applies it as is to a built element.
	 */
	private final static String XPATH_ERROR_MESSAGE = "messages/_system_error_message/message";
	private final static String XPATH_ERROR_ID = "ID";
	/**
	 * ID written when the lookup fails or its result has no ID node.
	 */
	private final static String UNKNOWN_ERROR = "-1";
	
	private final static String GENERIC_ERROR_IT = "Errore generico";
	private final static String GENERIC_ERROR_EN = "Generic error";
	
	public static final String GENERIC_ERROR_CODE = "generic_error";
	public static final String MISSING_REQUIRED_MODULE_PARAMETER = "missing_required_parameter";
	
	/**
	 * Puts the error element in as the data class of a new request document with service get; all
	 * arguments pass straight to createErrorElement.
	 */
	public static Document createErrorDocument(String code, int level, String message, String language, int executionMode, Vector<String> params) {
		Document ret = XSerenaLibrary.createXSerenaDocument("request");
		XSerenaLibrary.addService(ret, "get");
		XSerenaLibrary.addDataClass(ret, createErrorElement(code, level, message, language, executionMode, params));
		return ret;
	}
	
	/**
	 * Builds a _system_error element. Execution mode 0 uses the given message,
	 * mode 1 looks the message up by code and language.
	 */
	public static Element createErrorElement(String code, int level, String message, String language, int executionMode, Vector<String> params) {
		Element ret = DocumentHelper.createElement("_system_error");
		
		// Concatenating with an empty string turns a null code into the text null.
		Element codeElement = XmlLibrary.createCDataElement("code", code+"");
		ret.add(codeElement);
		
		Document resdata = null;
		// The lookup runs in every mode because the ID always comes from it; a failure is only
		// printed and leaves resdata null, which later gives ID -1 and, in mode 1, the generic
		// message.
		try {
			resdata = persistence.get(create_error_query(code, language));
		} catch (DataManagerException e) {
			e.printStackTrace();
		}
		
		String msg = null;
		switch (executionMode) {
		    case 0: {
		    	// Mode 0 takes the caller's text as is, with no placeholder substitution.
		    	msg = message;
		    	break;
		    }
		    case 1: {
		    	String xpath = "/serena/service/_system_error/"+XPATH_ERROR_MESSAGE;
				if (resdata != null && resdata.selectSingleNode(xpath) != null) {
					msg = resdata.selectSingleNode(xpath).getText();
					
					//gestione dei parametri
					msg = replaceErrorParams(msg, params);
				} else {
					msg = getGenericError(language);
				}
		    	break;
		    }
		    // Any other mode leaves msg null when the message element is built.
		    default: {
		    	break;
		    }
		}
		
		String err_id = UNKNOWN_ERROR;
		String xpath_id = "/serena/service/_system_error/"+XPATH_ERROR_ID;
		if (resdata != null && resdata.selectSingleNode(xpath_id) != null) {
			err_id = resdata.selectSingleNode(xpath_id).getText();
		}
		
		Element id = XmlLibrary.createCDataElement("ID", err_id);
		ret.add(id);
		Element messages = ret.addElement("messages");
		Element msg_elem = messages.addElement("_system_error_message");
		
		// Children end up in the order code, ID, messages, level.
		Element messageElement = XmlLibrary.createCDataElement("message", msg);
		msg_elem.add(messageElement);
		
		Element levelElement = XmlLibrary.createCDataElement("level", level+"");
		ret.add(levelElement);
		
		return ret;
	}
	
	/**
	 * Replaces each @PAR_i@ placeholder with the i-th parameter.
	 */
	private static String replaceErrorParams(String msg, Vector<String> params) {
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				msg = msg.replace("@PAR_"+i+"@", params.get(i));
			}
			return msg;
		} else {
			return msg;
		}
		
	}
	
	/**
	 * Expects an element shaped like createErrorElement's output, since the path is relative to
	 * it.
	 */
	public static String getErrorMessage(Element error) {
		return error.selectSingleNode(XPATH_ERROR_MESSAGE).getText();
	}
	
	/**
	 * Only "it" and "en" map to localized text; any other code gets a fixed English fallback.
	 */
	private static String getGenericError(String language) {
		String ret = "unsupported language error";
		
		if (language.equals("it")) {
			ret = GENERIC_ERROR_IT;
		} else if (language.equals("en")) {
			ret = GENERIC_ERROR_EN;
		}
		
		return ret;
	}
	
	/**
	 * Selects all fields of _system_error records matching the code, with a nested select of their
	 * messages limited to the given language.
	 */
	private static Document create_error_query(String code, String language) {
		Document query = XSerenaLibrary.createSelectQuery("_system_error");
		
		Element _system_error = XSerenaLibrary.selectFirstDataClass(query);
		XSerenaLibrary.addTarget(_system_error, "*");
		
		Element _system_error_condition = XmlLibrary.createCDataElement("code", code);
		XSerenaLibrary.addCondition(_system_error, _system_error_condition);
		
		Element messages = _system_error.addElement("messages");
		Element _system_error_message = messages.addElement("_system_error_message");
		XSerenaLibrary.addOperation(_system_error_message, "select");
		XSerenaLibrary.addTarget(_system_error_message, "*");
		Element _system_error_message_condition = XmlLibrary.createCDataElement("language", language);
		XSerenaLibrary.addCondition(_system_error_message, _system_error_message_condition);
		
		return query;
	}
}
