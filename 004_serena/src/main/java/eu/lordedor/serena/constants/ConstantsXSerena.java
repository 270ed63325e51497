/*
 * Names the tags, attributes and values of the XML that Serena sends to and receives from its
 * backend, and turns a backend reply into a result code. The Document overload of
 * getXserenaRequestResult finds the service element through XSerenaLibrary and hands it to the
 * Element overload. That overload reads the result tag, decides between success, empty and error,
 * and writes the error message or the affected id or size into the caller's messages array.
 * Callers compare the returned int with XSERENA_RESULT_SUCCESS, XSERENA_RESULT_ERROR and
 * XSERENA_RESULT_EMPTY.
 */
package eu.lordedor.serena.constants;

import eu.lordedor.serena.common.XSerenaLibrary;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Constants for handling the xml format used by Serena to perform requests
 * toward the backend.
 */
public class ConstantsXSerena {
	
	/**
	 * Day/month/year pattern with a four-digit year, written in java.text date pattern letters.
	 */
	public static final String SERENA_DATE_FORMAT = "dd/MM/yyyy"; 
	// ----------- attributes of an xml ----------
	// the top tag of the document
	public static final String TAG_SERENA = "serena";
	public static final String TAG_SESSION = "session";
	public static final String TAG_AUTH = "auth";
	public static final String TAG_SYSTEM = "system";
	public static final String TAG_METADATA = "metadata";
	//			Direzione richiesta/risposta
	public static final String ACTION_RESPONSE = "response";
	public static final String ACTION_REQUEST = "request";
	public static final String ATTR_OPERATION = "operation";
	public static final String ATTR_FORCED_DATASOURCE = "data_source";
	public static final String ATTR_OPERATOR = "operator";
	public static final String ATTR_OPERATOR_APPLIES_2_ATTRIBUTES = "on_attributes";
	// Selettore di un oggetto
	public static final String ATTR_TARGET = "target";
	public static final String ATTR_TARGET_LEVELS = "target-levels";
	public static final String ATTR_FETCH_FROM = "from";
	public static final String ATTR_FETCH_TO = "to";
	public static final String ATTR_SERVICE_NAME = "name";
	public static final String ATTR_SERENA_ACTION = "action";
	public static final String ATTR_ORDER_BY = "order-by";
	public static final String ATTR_GROUP_BY = "group-by";
	public static final String ATTR_RESULT_DIMENSION = "dimension";
	public static final String ATTR_RESULT_NEW_ID = "new_id";
	public static final String ATTR_RESULT_SUCCESS_NODES = "success_nodes";
	
	// --------------- edges background & related services ------------

	// Method: get, set, synchro, map etc.
	public static final String ACTION_GET = "get";
	/**
	 * ACTION_SET matches ConstantsBaseLibrary.SET_SERVICE_NAME, the value the result check
	 * compares the service name attribute against.
	 */
	public static final String ACTION_SET = "set";
	public static final String ACTION_SYNCHRO = "synchro";
	public static final String ACTION_MAP = "map";
	public static final String ACTION_GET_ONTOLOGY = "get_ontology";
	public static final String ACTION_AJAX = "ajax";
	
	// --------------- values of the attributes specified above -----------
	public static final String TAG_COMMAND = "service";
	public final static String VAL_INSERT="insert";
	public final static String VAL_DELETE="delete";
	public final static String VAL_SELECT="select";
	public final static String VAL_UPDATE="update";
	public final static String VAL_LIKE="like";
	/**
	 * VAL_ANYTHING and TARGET_ALL share the text "*".
	 */
	public final static String VAL_ANYTHING="*";
	public final static String VAL_IN="in";
	public final static String VAL_IS="is";
	public final static String VAL_NOT="not";
	public final static String VAL_NULL="null";
	public final static String VAL_EQUAL = "=";
	public final static String VAL_LESS_THAN = "<";
	public final static String VAL_LESS_EQUAL_THAN = "<=";
	public final static String VAL_GREATER_THAN = ">";
	public final static String VAL_GREATER_EQUAL_THAN = ">=";
	public final static String VAL_NOT_EQUAL = "!=";
	
	public final static String TARGET_ALL = "*";
	public final static String TARGET_SPECIFIED = "?";

	
	public static final String TAG_RESULT = "result";
	public static final String ATTR_RESULT_VALUE = "value";
	/**
	 * getXserenaRequestResult compares the result text with RESULT_VALUE_TRUE exactly; any other
	 * text, "0" included, counts as an error.
	 */
	public static final String RESULT_VALUE_TRUE = "1";
	public static final String RESULT_VALUE_FALSE = "0";

	public static final String TAG_CONDITION = "condition";
	public static final String TAG_ERRORS_CONTAINER = "errors";
	/**
	 * The Element overload of getXserenaRequestResult reads the error with the literals "Error"
	 * and "message", which equal TAG_ERROR and TAG_ERROR_MESSAGE.
	 */
	public static final String TAG_ERROR = "Error";
	public static final String TAG_ERROR_CODE = "code";
	public static final String TAG_ERROR_MESSAGE = "message";
	public static final String TAG_ERROR_GENERATED_BY = "generated_by";
	public static final String TAG_AND = "and";
	public static final String TAG_OR = "or";

	
	// auth tags
	public static final String TAG_PROFILE = "profile";
	public static final String TAG_ACTIVITIES= "activities";
	public static final String TAG_ACTIVITY = "Activity";
	public static final String TAG_ACTIVITY_START = "start";
	public static final String TAG_ACTIVITY_END = "end";
	public static final String TAG_ACTIVITY_DESCRIPTION = "description";
	public static final String TAG_ACTIVITY_SITE = "site";
	public static final String TAG_MESSAGE_DESTINATION = "destination";
	public static final String TAG_MESSAGE_SOURCE = "source";
	public static final String TAG_MESSAGE_SOURCES = "sources";
	public static final String TAG_MESSAGE_SOURCE_DESCRIPTION = "source_description";
	public static final String TAG_MESSAGE_SOURCE_URI = "uri";
	public static final String TAG_RVS = "Rvs";
	public static final String TAG_RVS_NAME = "name";
	public static final String TAG_RVS_AREAS = "areas"; 
	public static final String TAG_TERRITORIAL_AREA = "Territorial_area";
	public static final String TAG_THEMATIC_AREA = "Thematic_area";
	public static final String TAG_RVS_NODES = "nodes";
	public static final String TAG_RVS_SUB_RVS = "sub_rvs";
	public static final String TAG_NODE = "Node";
	public static final String TAG_NODE_URI = "uri";
	public static final String TAG_NODE_PROTOCOL = "protocol";
	public static final String TAG_NODE_DESCRIPTION = "description";
	public static final String TAG_NODE_OWNER = "owner";
	public static final String TAG_NODE_INTERFACE = "interface";
	public static final String TAG_NODE_SUPPORTED_SERVICE = "Supported_service";
	public static final String TAG_NODE_SERVICE_NAME = "name";
	public static final String TAG_NODE_SERVICE_DESCRIPTION = "description";
	public static final String TAG_NODE_SERVICE_REF_DOC = "ref_doc";
	public static final String TAG_NODE_MESSAGE = "message";

//----- Additional service's elements ----
	public static final String TAG_ENTITIES = "entities";
	public static final String TAG_INTERFACES = "interfaces";

	//----------- Serena Ontology Constants ----------
	public static final String ATTR_LOCAL_TAGNAME = "local_tagname";
	
	public static final String TAG_ATTACHMENT = "_system_attachment";
	public static final String TAG_ATTACHMENT_FILENAME = "sa_filename";
	public static final String TAG_ATTACHMENT_FILE_CONTENT_TYPE = "sa_content_type";
	public static final String TAG_ATTACHMENT_FILE_TYPE = "sa_type";
	public static final String TAG_ATTACHMENT_LINK_TEXT = "sa_link_text";
	public static final String TAG_ATTACHMENT_ALT_TEXT = "sa_alt_text";
	public static final String TAG_ATTACHMENT_SIZE = "sa_size";
	public static final String TAG_ATTACHMENT_BINARY_CONTENT = "sa_binary_content";
	
	public static final String TAG_NEW_LOCATION="new_location";

/////////////////////////////////////////////////////////////////////////
/////////////////Utility functions
	/**
	* It is used to get the services result after a get or set.
	* @param xmlResult xmlbackend output
	* @param messages contiene nella posizione 0 il messaggio di errore, nella 1 l'id o la dimensione del successo
	* @param expectedClass
	* @return 1 on success, 0 on error, -1 on empty result
	*/
	public static int getXserenaRequestResult(Document xmlResult, String[] messages, String expectedClass) {
		// Only locates the service element; all result handling happens in the Element overload.
		Element currentElement=XSerenaLibrary.selectServiceElement(xmlResult);
		return getXserenaRequestResult(currentElement, messages, expectedClass);
	}
	/**
	 * @param serviceElement serviceTagElement. For example service tagnamed get
	 * @param messages position 0 receives the error message, position 1 the id or dimension on success
	 * @param expectedClass
	 * @return 1 on success, 0 on error, -1 on empty result
	 */
	public static int getXserenaRequestResult(Element serviceElement,  String[] messages,String expectedClass) {
		// messages needs at least two slots. Slot 1 is reset to "0" first, so empty and error
		// results report "0"; slot 0 is written only on error, so on success it keeps whatever the
		// caller put there.
		messages[1]="0"; //è l'id dell'oggetto che è stato trattato
		// A missing result child makes getText below throw NullPointerException.
		Element resultElement = serviceElement.element(TAG_RESULT);
		if (resultElement.getText().equals(RESULT_VALUE_TRUE)) {
			// A set service counts as success on its own; any other service, such as get, succeeds
			// only if it has a child named expectedClass, otherwise the result is empty. A missing
			// name attribute throws NullPointerException here.
			if( serviceElement.attributeValue(ATTR_SERVICE_NAME).equals(ConstantsBaseLibrary.SET_SERVICE_NAME ) || serviceElement.element( expectedClass ) != null ) {
				
				// new_id is checked after dimension, so when both are present it wins:
				// dimension="3" with new_id="42" leaves messages[1] as "42"; with neither, it
				// stays "0".
				if( serviceElement.element( TAG_RESULT ).attributeValue( ATTR_RESULT_DIMENSION) != null )
					messages[1] = serviceElement.element( TAG_RESULT ).attributeValue( ATTR_RESULT_DIMENSION );		
				if( serviceElement.element( TAG_RESULT ).attributeValue( ATTR_RESULT_NEW_ID) != null )
					messages[1] =serviceElement.element( TAG_RESULT ).attributeValue( ATTR_RESULT_NEW_ID );	
				return XSERENA_RESULT_SUCCESS;
			}
			else
				return XSERENA_RESULT_EMPTY;
		}
		else {
			// Takes the message text from the Error child; with no Error child this throws
			// NullPointerException, and with no message element inside it dom4j's elementText
			// returns null.
			messages[0] = serviceElement.element( "Error" ).elementText("message");
			return XSERENA_RESULT_ERROR;
		}
	}
	/**
	 * Return codes of getXserenaRequestResult: 1 success, 0 error, -1 empty; because EMPTY is
	 * negative, a result > 0 test accepts only success.
	 */
	public final static int XSERENA_RESULT_SUCCESS = 1,
					XSERENA_RESULT_ERROR = 0,
					XSERENA_RESULT_EMPTY = -1;
	
	/**
	 * Differs from ATTR_RESULT_SUCCESS_NODES, which is "success_nodes"; the two constants name
	 * separate attributes.
	 */
	public final static String ATTR_RESULT_SUCCESSFUL_NODES = "successful";
	// ----------------- value of a boolean attribute ---------
	public final static String XSERENA_BOOLEAN_TRUE = "true";
	/**
	 * Boolean attributes are written as the words "true" and "false", unlike the "1" and "0" used
	 * in the result element.
	 */
	public final static String XSERENA_BOOLEAN_FALSE = "false";
	
}
