package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.logging.LogService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Trasforma i parametri di una form in un documento xml di interrogazione
 * per il query server.
 *
 * I parametri di sistema (vedi SYSTEM_PARAMS) e quelli inutili vengono
 * ignorati. I parametri che iniziano con '#ID_' identificano un'istanza:
 *
 * #ID_[instancename]#_#obj_[id]
 *
 * dove un id contenente NEWOBJ indica un nuovo oggetto. Il carattere '.'
 * separa i nodi dell'albero (ad esempio "Mario.Giovanni.Nome"); i parametri
 * senza '.' sono foglie.
 *
 * Un parametro "type_[nome]" indica il tipo del parametro [nome].
 */
public class FormParamsParser {

	
	/*******************************************
	 * PUBLIC CLASS CONSTANT DECLARATIONS
	 ********************************************/

	// The serial version UID (static constant).
	private static final long serialVersionUID = 1L;

	public static final String BEGIN_INSTANCE = "#ID_";
	public static final String END_INSTANCE = "#_#obj_";
	public static final String BEGIN_SLOT = ".";
	public static final String END_SLOT = ".";
	public static final String NEW_OBJECT_ID_TAG = "NEWOBJ";
	
	public static final String MAIN_INSTANCE_INFO = "main_instance_info";
	public static final String MAIN_INSTANCE_INFO_DELETE = "post_delete";
	public static final String MAIN_INSTANCE_ID = "main_instance_id";
	
	
	
	/*******************************************
	 * CLASS ATTRIBUTE DECLARATIONS
	 ********************************************/

	private static final int IS_A_SYSTEM_PARAM = -1;
	private static final int IS_AN_INSTANCE = 0;
	private static final int IS_A_FULL_SLOT = 1;
	private static final int IS_A_GROUND_SLOT = 2;
	private static final int IS_UNUSEFUL = 3;
	private static final int IS_BOOLEAN = 4;
	private static final int IS_HTML = 5;
	
	public static final List<String> SYSTEM_PARAMS = 
		Arrays.asList(new String[]
				   {"q", "p", "m", "t", "fhp", "fme", "lnm", "me", "n", "r", "s", "u", "d", "token"});
	
	private static final List<String> UNUSEFUL_PARAMS_REGEXPS =  
		Arrays.asList(new String[]
				   {".*#NEWID_.*","DOJO", "dojo.preventCache", 
			MAIN_INSTANCE_INFO, MAIN_INSTANCE_INFO_DELETE, MAIN_INSTANCE_ID, "class"});
	private static final List<String> OPERATIONS_WHICH_USE_ID_CONDITION =
		Arrays.asList(new String[] 
		  {"select","update", "delete"});
	
	//se un parametro inizia con questa stringa vuol dire che il suo valore è il tipo del parametro indicato dal resto del nome
	private static final String TYPE_PREFIX = "type_";
	//se il parametro ha valore pari a questa stringa vuol dire che il campo di input è true.
	private static final String INPUT_CHECK_TRUE_VALUE = "on";
	private static final String DELETE_PARAM_VALUE = "delete";
	
	// memorizza tutti gli nomi dei camini della lista che sono stati aggiunto all'oggetto xml create
	private Vector<String> addedElements;
	
		
	
	/*******************************************
	 * FORM PARAMS PARSING
	 ********************************************/
	
	/**
	 * Crea un documento xml per interrogare xserver in modalita' 
	 * "get".
	 * @param params
	 * @return
	 */
	public Document createGetQuery(Map<String, String[]> params) throws WrongParamsException {
		// preparing the query
		Document ret = createQuery(params, "select");
		
		// setting up the get service
		Element serviceElement = XSerenaLibrary.selectServiceElement(ret);
		serviceElement.addAttribute("name", "get");
		
		return ret;
	}
	
	/**
	 * Crea un documento xml per interrogare xserver in modalita' "set".
	 * 
	 * @param params
	 * @param mainQueryOperation
	 * @param sessionId
	 * @return
	 * @throws WrongParamsException 
	 */
	public Document createSetQuery(Map<String, String[]> params, String mainQueryOperation, String sessionId) throws WrongParamsException {
		// preparing the query
		Document ret = createQuery(params, mainQueryOperation);
		
		// setting up the set service 
		Element serviceElement = XSerenaLibrary.selectServiceElement(ret);
		serviceElement.addAttribute("name", "set");
		
		// adding session to the query
		ret = XSerenaLibrary.addSession(ret, sessionId);
		
		return ret;
	}
	
	/**
	 * Crea un documento XML conforme con quanto richiesto dal Query Server. 
	 * Il documento verrà eventualmente declinato in varie modalità di 
	 * interrogazioni in seconda istanza.   
	 * 
	 */
	public Document createQuery(Map<String, String[]> params, String mainQueryOperation) 
													throws WrongParamsException {
		params = fixParams(params);
		
		// dirty trick ..
		// creating a vector with all the name of included element path
		setAddedElements(new Vector<String>());		

		// creating XML
		Document ret = XSerenaLibrary.createXSerenaDocument("request");
		Element serviceElement = XSerenaLibrary.selectServiceElement(ret, true);
		populateElement(serviceElement, params, null, mainQueryOperation);
		
		return ret;
	}
	


	



	@SuppressWarnings("rawtypes")
	private Element populateElement(Element father, Map<String, String[]> params, 
													String wholeParam, String mainQueryOperation) throws WrongParamsException {		
		
		Iterator it = params.keySet().iterator();
		String param;
		
		while(it.hasNext()) {
			param = (String) it.next();
			
			// if wholeParam is null it means that i should create the
			// service, which is the root node
			if (wholeParam == null) {
				wholeParam = "";
			}
			

			switch (retrieveParamType(param, params)){
				case IS_AN_INSTANCE:
					createInstance(father, param, params, wholeParam, mainQueryOperation);
					break;
									
				case IS_A_FULL_SLOT:
					createFullSlot(father, param, params, wholeParam, mainQueryOperation);
					break;
					
				case IS_BOOLEAN:
				case IS_A_GROUND_SLOT:
				case IS_HTML:
					createGroundSlot(father, param, params);
					break;
					
				case IS_UNUSEFUL:
					break;
					
				default:
					throw new WrongParamsException();
			}
		}
		
		
		return father;
	}
	
	
	private void createGroundSlot(Element father, String slotName, Map<String, String[]> params) throws WrongParamsException {
		String[] slotValues = params.get(slotName);
		
		if(isRelationSlot(father, slotName)){
			createRelationSlot(father, slotName, slotValues);
		} else
			createGroundSlot(father, slotName, slotValues[0]);
	}
	
	
	
	private void createGroundSlot(Element father, String slotName, String slotValue) {
		// creating the slot only if needed
		Element slotElement = father.element(slotName);
		if(slotElement == null) {
			slotElement = father.addElement(slotName);
		}
		
		
		// associating a CDATA section to the slot
		XmlLibrary.setCDATA(slotElement, slotValue);
	}
	
	
	private void createRelationSlot(Element father, String slotName, String[] slotValues) throws WrongParamsException {
		/*
		 * 1) prendo il nome della classe padre
		 * 2) prendo il nome del container
		 * 3) interrogo l'xml per vedere il tipo del container
		 * 4) se 0-N:REL o N-M:REL procedo a modificare il documento XML in maniera'
		 * opportuna
		 */
		String parentClassName = father.getParent().getParent().getName();
		String containerName = father.getParent().getName();
		try {
			Element entityItem = BeanCache.getInstance().getEntityItem(parentClassName, containerName);
			int type = new Integer(entityItem.elementText("type"));
			
			// nel caso di relazione N-M o 0-N si ricrea la relazione
			if( type == ConstantsEntityBean.CAMPO_LINKM_N
				|| type == ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO) {
				createMNRelationSlot(father, slotName, slotValues);
			} else {
				createGroundSlot(father, slotName, slotValues[0]);
			}
		} catch (DocumentException e) {
			LogService.getInstance().error("[FORM PARAMS PARSER->createRelationSlot] " +
					"Problemi nel creare la relazione N-M di " + slotName, e);
			throw new WrongParamsException();
		}
	}
	
	/**
	 * 
	 * @param father
	 * @param slotName
	 * @param slotValues
	 */
	private void createMNRelationSlot(Element father, String slotName, String[] slotValues){
		/*

		
		<service.... >

			<entity1>	
			   <delete/>
			</entity1>

			<entity1>	
			   <insert/>
			   <ID>id</ID>
			</entity1>

			devo costruire questo xml.
		*/
		
		// nome della classe figlia
		String className = father.getName();
			
		// il parent della nuova relazione e' il service
		Element containerElement = father.getParent();
		
		// cancello l'elemento messo apposta per fare l'xpath in maniera'
		// agevole !!!
		containerElement.remove(father);
		
		Element deleteElement = containerElement.addElement(className);
		deleteElement = XSerenaLibrary.addOperationDelete(deleteElement);

		// e l'<insert/>
		for(String slotValue : slotValues){
			if (slotValue.isEmpty())
				continue;
		
			Element insertElement = containerElement.addElement(className);
			insertElement = XSerenaLibrary.addOperationInsert(insertElement);
			
			createGroundSlot(insertElement, slotName, slotValue);
		}
		
	}
	
	
	
	
	/**
	 * Crea un elemento xml color full slot
	 * @param father
	 * @param param
	 * @param params
	 * @param wholeParam
	 */
	private void createFullSlot(Element father, String param, Map<String, String[]> params, 
												String wholeParam, String queryOperation) throws WrongParamsException{
		Element slotElement; 
		Map<String, String[]> subParams;
		String slotName = retrieveSlotName(param);
		String slotPath = retrieveElementPath(param, wholeParam);

		if(getAddedElements().contains(slotPath)) 
			return;
		
		// retrieve params specific for this instance
		subParams = retrieveParamsByName(slotName, params);
		
		// creating the new slot only if needed
		slotElement = father.element(slotName);
		if(slotElement == null) {
			slotElement = father.addElement(slotName);
		}
		
				
		// creating its elements
		populateElement(slotElement, subParams, wholeParam + slotName, queryOperation);

		// adding it to end of adic
		getAddedElements().add(slotPath);
	}
	
	
	private void createInstance(Element father, String param, Map<String, String[]> params, 
													String wholeParam, String queryOperation) 
																	throws WrongParamsException{
		Map<String, String[]> subParams;
		String instanceName = retrieveInstanceName(param);
		String instanceId = retrieveInstanceId(param, instanceName);
		String instancePath = retrieveElementPath(param, wholeParam);
		
		if(getAddedElements().contains(instancePath)) return;
		
		// retrieve params specific for this instance
		subParams = retrieveParamsByName(instanceName, instanceId, params);
		
		// check  if deleting an instance
		if( isAnInstanceToDelete(param, params, subParams) ){
			createInstanceDeletionTag(father, instanceName, instanceId);
		} else {
			// cmq si crea un tag che ha un attributo 
			// tipo <instanceName name='instanceOperation'..>
			Element instanceElement = createInstanceTag(father, instanceName, instanceId, queryOperation);
			
			// in presenza di un'istanza gia' esistente si associa l'id
			if( (! (instanceId==null || (instanceId != null && (instanceId
					.isEmpty() || instanceId.contains(FormParamsParser.NEW_OBJECT_ID_TAG)))) )) {
				instanceElement.addElement("ID").setText(instanceId);
			} 
			
			// populating the instance with inner elements
			wholeParam += instanceName + instanceId;
			populateElement(instanceElement, subParams, wholeParam, queryOperation);
			
			// adding it to end of adic
			getAddedElements().add(instancePath);
		}
	}
	
	private Element createInstanceDeletionTag(Element father, String instanceName, String instanceId){
		// contiene il nome dell'istanza da cancellare
		Element instanceElement = father.addElement(instanceName);
		// associare l'oprazione delete
		// aggiungo operazione delete nell'istanza
				
		XSerenaLibrary.addOperationDelete(instanceElement);

		// associa condition per il solo ID
		Element conditionElement = XSerenaLibrary.selectConditionElement(instanceElement, true);
		Element idElement = XmlLibrary.createCDataElement("ID", instanceId);
		conditionElement.add(idElement);
		 
		return instanceElement;
	}
	
	
	
	
	/**
	 * Elimina alcuni parametri e normalizza altri 
	 */
	@SuppressWarnings("rawtypes")
	private Map<String,String[]> fixParams(Map<String,String[]> dirtyParams) {
		List<String> paramsToIgnore = new Vector<String>();
		Map<String, String[]> ret = new HashMap<String, String[]>();
		
		for(String paramName : dirtyParams.keySet()) {
			if(paramsToIgnore.contains(paramName))
				continue;
			
			/* se il parametro corrente inizia col prefisso si elimina
			 * il prefisso.
			 */
			if(paramName.startsWith(FormParamsParser.TYPE_PREFIX))
				paramName = paramName.substring(FormParamsParser.TYPE_PREFIX.length());
			

			int paramType = retrieveParamType(paramName, dirtyParams);
			switch(paramType){
				case (IS_A_SYSTEM_PARAM) :
					break;
									
				case (IS_BOOLEAN) : {
					String[] paramValue = dirtyParams.get(paramName);
					// se il valore del parametro è pari a 'on'
					if(paramValue != null && paramValue[0].equals(FormParamsParser.INPUT_CHECK_TRUE_VALUE)){
						paramValue[0] = "1";
					}
					else{
						paramValue = new String[1];
						paramValue[0] = "0";
					}
					ret.put(paramName, paramValue);
					break;
				}
				
				case (IS_HTML) : {
					if(paramName.startsWith(FormParamsParser.TYPE_PREFIX))
						paramName = paramName.substring(FormParamsParser.TYPE_PREFIX.length());
					String[] paramValues = dirtyParams.get(paramName);
					ret.put(paramName, paramValues);
					break;
				}
					
				case (IS_UNUSEFUL) :
					break;
				default: {
					String[] paramValues = dirtyParams.get(paramName);
					if(paramValues != null){
						for(int i=0; i < paramValues.length; i++){
							paramValues[i] = ApplicationLibrary.stripTags(paramValues[i]);
						}
						ret.put(paramName, paramValues);
					}
						break;
				}
			}
			
			// segna i parametri da non elaborare mai più
			paramsToIgnore.add(FormParamsParser.TYPE_PREFIX+paramName);
			paramsToIgnore.add(paramName);
		}
		
		return ret;
	}
	



	public Element createInstanceTag(Element father, String name, String id, String queryOperation) {
		String slotOperation = retrieveInstanceOperation(queryOperation, id);
	
		// creating the element
		Element instanceElement = father.addElement(name);
		instanceElement = XSerenaLibrary.addOperation(instanceElement, slotOperation);
			
		// vedi se bisogna aggiungere la condizione, nel caso lo fa
		// ID = valore
		instanceElement = setUpInstanceIdCondition(instanceElement, 
				slotOperation, id);
	
		return instanceElement;
	}



	/**
	 * Setta la condition locale d'istanza. Da non confondere con il <condition>
	 * presente all'interno del service
	 * 
	 * ID = valoreid
	 * @param instanceElement elemento d'istanza
	 * @param instanceOperation 
	 * @param instanceId 
	 * @return 
	 */
	private Element setUpInstanceIdCondition(Element instanceElement, String instanceOperation, String instanceId) {
		if(
			!OPERATIONS_WHICH_USE_ID_CONDITION.contains(instanceOperation) 
			|| instanceId == null || instanceId.trim().equals("")
		  ) {
			return instanceElement;
		}
		
		Element conditionFatherElement = null;
		
		// creo l'elemento condizione solo se non esiste
		// vedo che non si trovi in un <condition> posizionato
		// piu' su
		// @TODO: vedere come si comportano le relazioni
		// che in teoria non dovrebbe essere considerate
		// una condition
		if (isAnAncestorACondition(instanceElement)) {
				conditionFatherElement = instanceElement;
		}
		else{
			// creo un nuovo condition element
			conditionFatherElement = instanceElement.addElement("condition");
		}			
		
		Element idElement = XmlLibrary.createCDataElement("ID", instanceId);
		conditionFatherElement.add(idElement);
		return instanceElement;
	}
	
	
	private boolean isAnAncestorACondition(Element elementToCheck) {
		List xpathResult =  elementToCheck.selectNodes("ancestor::condition");
		
		// allora l'ancestor e' una conditio
		// quindi ritorno
		if (xpathResult.size()!=0){
			return true;			
		}
		
		return false;
	}


	/**
	 * 
	 * @param param
	 * @return
	 */
	private int retrieveParamType(String param, Map<String, String[]> params) {
		int result = IS_A_SYSTEM_PARAM;
		
		if(FormParamsParser.SYSTEM_PARAMS.contains(param)) {
			result = IS_A_SYSTEM_PARAM;
		} 
		else if(isType(param, params, IS_BOOLEAN)) {
			result = IS_BOOLEAN;
		}
		// il tipo 26 indica un campo html
		else if(isType(param, params, 26)) {
			result = IS_HTML;
		}
		else if(isAnUnusefulParam(param)){
			result = IS_UNUSEFUL;
		} else {
			int beginIndex = param.indexOf(FormParamsParser.BEGIN_INSTANCE);
			if(beginIndex == 0) {
				result = IS_AN_INSTANCE;
			} else {
				int beginSlot = param.indexOf(FormParamsParser.BEGIN_SLOT); 
				if(beginSlot < 0) {
					result = IS_A_GROUND_SLOT;
				} else {
					result = IS_A_FULL_SLOT;
				}
			}
		}
			
		return result;
	}
	
	
	/**
	 * Fornisce il path di un elemento "father" a partire da un 
	 * insieme di elementi discendenti che costituiscono un 
	 * prefisso di param.
	 * Per esempio dati :
	 * 	- wholeParam = "servizio1";
	 * 	- paramFragment = esempio1.esempio2
	 * 
	 * ritorna servizio1esempio1
	 * 
	 * @param paramFragment parametro da cui prendere il sotto-elemento per creare il path
	 * @param wholeParam elemento di partenza
	 * 
	 * @return The whole path.
	 */
	private String retrieveElementPath(String paramFragment, String wholeParam) {
		String path = wholeParam;
		
		if(paramFragment.indexOf(BEGIN_SLOT) > 0) {
			path += paramFragment.substring(0, paramFragment.indexOf(BEGIN_SLOT));
		} else {
			path += paramFragment;
		}
		
		return path;
	}
	
	/**
	 * Retrieve an instance name from an extended param name which specified
	 * a whole slot tree for an instance.
	 * @param param
	 * @return
	 */
	public static String retrieveInstanceName(String param) {
		int beginIndex = BEGIN_INSTANCE.length();
		int endIndex = param.indexOf(END_INSTANCE);
		
		return param.substring(beginIndex, endIndex);
	}
	
	public static String retrieveInstanceId(String param, String instanceName) {
		int beginIndex = BEGIN_INSTANCE.length() + instanceName.length() + END_INSTANCE.length();
		int endIndex = param.indexOf(BEGIN_SLOT, beginIndex);
		
		if(endIndex < 0) {
			return param.substring(beginIndex);
		} else {
			return param.substring(beginIndex, endIndex);
		}
	}	
	
	private String retrieveSlotName(String param) {
		int beginIndex = 0;
		int endIndex = param.indexOf(END_SLOT);
		
		// if there is no dots i'm on a base slot 
		if(endIndex < 0) {
			endIndex = param.length();
		}
		
		return param.substring(beginIndex, endIndex);
	}
	
	private String retrieveInstanceOperation(String queryOperation, String instanceId) {
		String ret = queryOperation;
		
		// if i'm handling a new instance i must convert to insert
		if(instanceId.contains(FormParamsParser.NEW_OBJECT_ID_TAG)) {
			ret = "insert";
		}
		
		return ret;
	}
	
	
	
	/**
	 * Retrieves all params relative to a particular instance.
	 * 
	 * @param searchedInstanceName
	 * @param searchedInstanceId
	 * @param params
	 * @return
	 */
	private Map<String, String[]> retrieveParamsByName(String searchedInstanceName, String searchedInstanceId, Map<String, String[]> params) {
		return retrieveParamsByName(BEGIN_INSTANCE + searchedInstanceName + END_INSTANCE + searchedInstanceId, params);
	}
	
	/**
	 * Retrieves all params which starts with a particular pattern. When they are found, the part of 
	 * the param name included in the pattern is removed.
	 * 
	 * Ex: let param be [myname.one, myname.two, myhouse.one] and let the pattern be "myname".
	 * Result will be [one, two]. An array containing string values is associated with every param
	 * name.
	 * 
	 * @param searchedPattern
	 * @param params
	 * @return
	 */
	private Map<String, String[]> retrieveParamsByName(String searchedPattern, Map<String, String[]> params) {
		String param;
		String pattern;
		String newParam;
		int beginNewParam;
		Map<String, String[]> subParams = new HashMap<String, String[]>();
		Iterator<String> i;
		int endPattern;
		
		// add slot separator to the searched pattern
		// this will avoid mistakes with same prefixes
		searchedPattern += BEGIN_SLOT;
		
		// cycling all the params
		i = params.keySet().iterator();
		endPattern = searchedPattern.length();
		while(i.hasNext()) {
			param = i.next();
			
			if(endPattern < param.length()) {
				// retrieving the pattern
				pattern = param.substring(0, endPattern);
				
				// if matches with searched one
				if(pattern.equals(searchedPattern)) {
					// retrieving the new param
					beginNewParam = param.indexOf(BEGIN_SLOT, endPattern - BEGIN_SLOT.length());
					newParam = param.substring(beginNewParam + BEGIN_SLOT.length());
					
					// putting new param and its value in the list
					subParams.put(newParam, params.get(param));
				}
			}
		}
		
		return subParams;
	}
		
	
	/**
	 * Checks if a param is in the black list of params to be ignored 
	 * 
	 * @param param
	 * @return
	 */
	private boolean isAnUnusefulParam(String param){
		boolean ret = false;
		
		for(String regexp : UNUSEFUL_PARAMS_REGEXPS){
			if(param.matches(regexp)){
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	
	private boolean isType(String paramName, Map<String, String[]> params, int type){
		boolean ret = false;
		String[] paramValue;
		
		try{
			// se il parametro non inizia già con il prefisso
			if(!paramName.startsWith(FormParamsParser.TYPE_PREFIX)){
				paramName = FormParamsParser.TYPE_PREFIX + paramName;
			}
			
			paramValue = params.get(paramName);
			
			ret = paramValue[0].equals(type + "");
			
				
		}
		catch(Exception e){}
		
		return ret;
	}
	
	
	/**
	 * Checks if an instance is to be deleted
	 * @param paramName
	 * @param params
	 * @param subParams
	 * @return
	 */
	private boolean isAnInstanceToDelete(String paramName, 
			Map<String, String[]> params, Map<String, String[]> subParams){
		boolean ret = false;
		String paramValue[] = params.get(paramName);
		
		// se il parametro ha valore pari a 'delete' allora devo eliminare l'istanza
		if(paramValue[0].equals(FormParamsParser.DELETE_PARAM_VALUE) && subParams.isEmpty())
			ret = true;
		
		return ret;
	}
	
	
	/**
	 * Checks if a main instance is new or not.
	 * 
	 * @param params Params to be checked.
	 * @return True if the params are the param of a post relative to a new instance.
	 */
	public static boolean isMainInstanceANewObject(Map<String, String[]> params){
		boolean ret = false;
		
		try{
			String mainInstanceId = params.get(FormParamsParser.MAIN_INSTANCE_ID)[0];
			ret = mainInstanceId.contains(FormParamsParser.NEW_OBJECT_ID_TAG);
		}
		/*se il parametro manca 
		params.get(FormParamsParser.MAIN_INSTANCE_ID)[0] lancia un NullPointerException*/
		catch(NullPointerException e){}
		
		
		return ret;
	}
	
	
	/**
	 * Checks if a  form is for deleting an instance.
	 * 
	 * @param params Params to be checked.
	 * @return True if the params are the param of a post relative to the deletion of an instance.
	 */
	public static boolean isADeleteForm(Map<String, String[]> params){
		boolean ret = false;
		
		try{
			String mainInstanceInfo = params.get(FormParamsParser.MAIN_INSTANCE_INFO)[0];
			ret = mainInstanceInfo.equals(FormParamsParser.MAIN_INSTANCE_INFO_DELETE);
		}
		/*se il parametro manca 
		params.get(FormParamsParser.MAIN_INSTANCE_INFO)[0] lancia un NullPointerException*/
		catch(NullPointerException e){}
		
		return ret;
	}
	
	
	
	private boolean isRelationSlot(Element father, String slotName) {
		boolean ret = slotName.equals("ID") && !father.getName().equals("service"); 
		
		return ret;
	}


	/****************************************
	 * EXCEPTIONS SECTION
	 ******************************************/
	
	public class WrongParamsException extends Exception {
		private static final long serialVersionUID = 1L;
	}




	/*
	 * GETTERS && SETTERS
	 */
	
	public Vector<String> getAddedElements() {
		return addedElements;
	}

	public void setAddedElements(Vector<String> addedElements) {
		this.addedElements = addedElements;
	}




}
