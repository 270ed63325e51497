package eu.lordedor.serena.auth;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.logging.LogService;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Copies _system_instance_auth records (group ID and permissions) onto a newly saved instance from
 * the instance its auth_from slot points to. It then optionally copies them onward through auth_to
 * slots, as set in the class's controller bean.
 */
public class InstanceAuthHandler {
	
	private static final String PROPAGATE_ALWAYS = "propagate_always";
	private static final String PROPAGATE_LEVEL = "propagate_level";
	private static final String OPERATION_XPATH_PARAM = "@OPERATION@";
	/**
	 * The placeholder is replaced by the operation name: operation "insert" gives
	 * /bean/attributes/item[insert_auth_from='1'].
	 */
	private static final String AUTH_FROM_XPATH = "/bean/attributes/item["+OPERATION_XPATH_PARAM+"_auth_from='1']";
	private static final String AUTH_TO_XPATH = "/bean/attributes/item["+OPERATION_XPATH_PARAM+"_auth_to='1']";
	/**
	 * Location of the record ID in the response to the lookup built by retrieveInstanceAuthId.
	 */
	private static final String INSTANCE_AUTH_ID_XPATH = "/serena/service/_system_instance_auth/ID";
	
	private DataManagerHome basePersistence;
	
	public InstanceAuthHandler(DataManagerHome basePersistence){
		this.basePersistence=basePersistence;
	}

	/**
	 * Setup degli eventuali authorization objects relativi
	 * all'istanza passata
	 * @param query Query originale di 'set' contenente i dati relativi all'istanza creata
	 * @param dataResponse Report della query di 'set' originale
	 * @throws InstanceAuthException 
	 */
	public void setupAuths(Document query, Document dataResponse) throws InstanceAuthException {
		
		//estrazione delle informazioni contenute nella query e nel report
		String sessionId = XSerenaLibrary.retrieveSessionId(query);
		// The same first data class supplies both the class name and the operation.
		Element instance = XSerenaLibrary.selectFirstDataClass(query);
		String instanceName = instance.getName();
		// ID assigned by the set service, taken from its report.
		String instanceId = XSerenaLibrary.retrieveNewIdResult(dataResponse);
		String operation=XSerenaLibrary.selectFirstDataClass(query).attributeValue("operation");
		
		// Inheritance runs first, so the inherited records are among those that propagation reads
		// back and copies onward.
		try {
			//eredita degli auth object del padre, se presente
			inheritAuths(sessionId, instanceName, instanceId,operation);
			
			//propagazione, se ne sussistono gli estremi
			Element bean = BeanCache.getInstance().getControllerBean(instanceName);
			if (mustPropagate(bean)) {
				propagateAuths(sessionId, instanceName,instanceId,operation,bean);
			}
		} catch (InstanceAuthException e){
			throw e;
		} catch (DataManagerException e){
			LogService.getInstance().error("[INSTANCE AUTH HANDLER] Problemi durante il reperimento di dati dal database",e);
			throw new InstanceAuthException();
		} catch (Exception e){
			LogService.getInstance().debug("[INSTANCE AUTH HANDLER] L'oggetto "+instanceName+" non ha un permission bean leggibile. " +
					"L'eredita' e la propagazione dei suoi permessi di istanza saranno ignorati");
		}
	}
	
	/**
	 * Se previsto, esegue la propagazione degli authobjects dell'istanza indicata, a tutti gli oggetti target previsti
	 */
	public void propagateAuths(String sessionId, String instanceName, String instanceId, String operation) throws InstanceAuthException, DataManagerException, DocumentException {
		// Loads the controller bean itself. A missing bean gives NullPointerException; a missing
		// or non-numeric propagate_level gives NumberFormatException.
		Element bean = BeanCache.getInstance().getControllerBean(instanceName);
		propagateAuths(sessionId, instanceName, instanceId, operation, bean);
	}

	private void propagateAuths(String sessionId, String instanceName,
			String instanceId, String operation, Element bean) throws InstanceAuthException, DataManagerException {
		// Runs at most propagate_level passes; zero or a negative level copies nothing.
		int propagateLevel=0;
		propagateLevel = new Integer (bean.elementText(PROPAGATE_LEVEL)).intValue();
		for (int i=0; i<propagateLevel; i++){
			// A NullPointerException or DocumentException in a pass, such as a missing auth_to
			// slot or linked instance, stops further passes. Records written by earlier passes
			// stay.
			try{
//estraggo il nome dello slot di propagazione dei permessi
			String authTo = retrieveAuthTarget(bean, operation, AUTH_TO_XPATH);
			
			//ricavo il nome della classe di cui l'oggetto è istanziazione
			String targetInstanceName = retrieveInstanceName(instanceName, authTo);
			
			//ricavo il riferimento dell'istanza in relazione
			String targetInstanceId = retrieveInstanceId(instanceName, instanceId, authTo, targetInstanceName);
			
			//estraggo i permessi di istanza da impostare
			List<Element> instancesAuth = retrieveInstancesAuth(instanceName, instanceId);
			
			//li salvo uno per uno
			for (Element instanceAuth : instancesAuth) {
				// Updates the target's record for the same group if one exists, otherwise inserts
				// it.
				setInstanceAuth(sessionId, targetInstanceName, targetInstanceId, instanceAuth);
			}
			
			//aggiorno l'oggetto di riferimento e iniziamo un'altra iterazione
			bean = BeanCache.getInstance().getControllerBean(targetInstanceName);
			instanceName=targetInstanceName;
			instanceId=targetInstanceId;
		} catch (NullPointerException e){
			LogService.getInstance().debug("[INSTANCE AUTH HANDLER] L'oggetto "+instanceName+" non ha un permission bean o uno slot valido auth_to: " +
			"la propagazione dei permessi verra' ignorata");
			break;
		} catch (DocumentException e){
			LogService.getInstance().debug("[INSTANCE AUTH HANDLER] L'oggetto "+instanceName+" non ha un permission bean o uno slot valido auth_to: " +
			"la propagazione dei permessi verra' ignorata");
			break;
		}
		}
	}

	/**
	 * A NullPointerException anywhere (no bean, no auth_from slot, no linked parent) means there
	 * is nothing to inherit. Other exceptions reach setupAuths.
	 */
	private void inheritAuths(String sessionId, String instanceName, String instanceId, String operation) throws InstanceAuthException, DataManagerException, DocumentException {
		try{
			//reperisco il permission bean dell'istanza
			Element bean = BeanCache.getInstance().getControllerBean(instanceName);
			
			//estraggo il nome dello slot del padre da cui ereditare i permessi
			String authFrom = retrieveAuthTarget(bean, operation, AUTH_FROM_XPATH);
			
			//ricavo il nome della classe di cui il padre è istanziazione
			String parentInstanceName = retrieveInstanceName(instanceName, authFrom);
			
			//ricavo il riferimento del padre nell'istanza, a cui l'attuale e' agganciato
			String parentInstanceId = retrieveInstanceId(instanceName, instanceId, authFrom, parentInstanceName);
				
			//estraggo i permessi di istanza del padre
			List<Element> instancesAuth = retrieveInstancesAuth(parentInstanceName, parentInstanceId);
			
			//copio i permessi di istanza del padre sull'oggetto in elaborazione
			for (Element parentInstanceAuth : instancesAuth) {
				setInstanceAuth(sessionId, instanceName, instanceId, parentInstanceAuth);
			}
		}catch (NullPointerException e){
			LogService.getInstance().debug("[INSTANCE AUTH HANDLER] L'oggetto "+instanceName+" non ha un permission bean, un padre oppure " +
					"il padre non ha i permessi: l'eredita' dei permessi verra' ignorata");
		}
	}
	
	/**
	 * Returns null when no item of the bean is flagged for this operation.
	 */
	private String retrieveAuthTarget(Element bean, String operation, String xpathSkeleton) {
		String ret = null;
		
		//preparo un xpath per rintracciare lo slot associato all'operazione in corso
		String xpath = xpathSkeleton.replace(OPERATION_XPATH_PARAM, operation);
		
		//estraggo il nome dello slot associato all'operazione in corso
		Element slot = (Element)bean.selectSingleNode(xpath);
		if (slot != null) {
			ret = slot.elementText("name");
		}
				
		return ret;
	}

	/**
	 * Throws NullPointerException when the item or its xml/class node is missing, which both
	 * callers treat as "no link".
	 */
	private String retrieveInstanceName(String sourceInstanceName, String itemName) throws DocumentException {
		String ret = null;
		
		//ricavo l'istanza dall'oggetto che le ha in carico
		Element item = BeanCache.getInstance().getEntityItem(sourceInstanceName, itemName);
		
		//estraggo il nome della classe di cui portiamo l'istanza
		ret = item.selectSingleNode("./xml/class").getText();
		
		return ret;
	}

	/**
	 * Reads the linked instance's ID through the slot. Source "doc", slot "folder_ref" and class
	 * "folder" select /serena/service/doc/folder_ref/folder/ID. Throws NullPointerException when
	 * the slot is empty.
	 */
	private String retrieveInstanceId(String sourceInstanceName, String sourceInstanceId, String itemName, String instanceName) throws DataManagerException{
		String ret = null;
		
		//costruzione query per estrarre i riferimenti ID
		Document query = XSerenaLibrary.createSelectQuery(sourceInstanceName);
		Element idElement = XmlLibrary.createCDataElement("ID", sourceInstanceId);
		Element instanceElement = XSerenaLibrary.selectFirstDataClass(query);
		instanceElement = XSerenaLibrary.addCondition(instanceElement,idElement);
		Element slotElement = instanceElement.addElement(itemName);
		Element parentInstanceElement = slotElement.addElement(instanceName);
		parentInstanceElement.addElement("ID");
		
		//recupero dei dati dal database
		Document dataResponse = getBasePersistence().get(query);
		
		//costruzione dell'xpath per identificare il riferimento all'istanza
		String xpath = 
			"/serena/service/"+sourceInstanceName+
			"/"+itemName+
			"/"+instanceName+
			"/ID";
		
		//selezione del riferimento all'istanza
		Element newIdElement=(Element) dataResponse.selectSingleNode(xpath);
		ret = newIdElement.getText();
		return ret;
	}
	
	/**
	 * Returns every instance auth record of the given class and instance, each with its
	 * permissions and group ID. Any failure is logged and rethrown as InstanceAuthException.
	 */
	@SuppressWarnings("unchecked")
	private List<Element> retrieveInstancesAuth(String instanceName, String instanceId)
		throws InstanceAuthException {
		List<Element> ret = null;
		
		//costruzione query per reperire gli oggetti InstanceAuth associati all'istanza indicata
		Document query = XSerenaLibrary.createSelectQuery(ConstantsAuth.SYSTEM_INSTANCE_AUTH);
		Element siaClassElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_CLASS_ATTR, instanceName);
		Element siaInstanceElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_INSTANCE_ATTR, instanceId);
		Element instanceElement = XSerenaLibrary.selectFirstDataClass(query);
		instanceElement = XSerenaLibrary.addTarget(instanceElement,"?");
		instanceElement = XSerenaLibrary.addCondition(instanceElement,siaClassElement);
		instanceElement = XSerenaLibrary.addCondition(instanceElement,siaInstanceElement);
		instanceElement.addElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_PERMISSIONS_ATTR);
		Element groupSlotElement = instanceElement.addElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_GROUP_ATTR);
		Element groupElement = groupSlotElement.addElement(Group.TAG);
		groupElement = XSerenaLibrary.addOperation(groupElement,"select");
		groupElement = XSerenaLibrary.addTarget(groupElement,"?");
		groupElement.addElement("ID");

		Document dataResponse;
		try {
			//esecuzione della query
			dataResponse = getBasePersistence().get(query);
			
			//selezione dei permessi sull'istanza dell'istanza
			ret = (List<Element>) XSerenaLibrary.selectDataClasses(dataResponse);
		} catch (Exception e) {
			LogService.getInstance().error(
					"[INSTANCE AUTH HANDLER] Problemi nel ricavare i permessi di "+instanceName);
			throw new InstanceAuthException();
		}
		return ret;	
	}

	private void setInstanceAuth(String sessionId, String instanceName, String instanceId, Element sourceInstanceAuthElement) throws DataManagerException {
		String instancePermissions;
		String groupId;

		Document query;
		instancePermissions = sourceInstanceAuthElement.elementText(ConstantsAuth.SYSTEM_INSTANCE_AUTH_PERMISSIONS_ATTR);
		// A record without a group ID path throws NullPointerException here, before the
		// update-or-insert choice.
		groupId = sourceInstanceAuthElement.selectSingleNode("./"+ConstantsAuth.SYSTEM_INSTANCE_AUTH_GROUP_ATTR+"/"+Group.TAG+"/ID").getText();
		// A NullPointerException from the lookup means no record exists yet for this class,
		// instance and group, so a new one is inserted instead. Repeated copies for the same group
		// therefore update rather than duplicate.
		try {
			//preparazione della query completa per aggiornare l'instance auth
			String instanceAuthId = retrieveInstanceAuthId(instanceName, instanceId,groupId);
			query = createQueryToUpdateInstanceAuth(sessionId, instanceName, instanceAuthId,instanceId,instancePermissions,groupId);
		} catch (NullPointerException e) {
			//preparazione della query completa per inserire l'instance auth
			query = createQueryToInsertInstanceAuth(sessionId, instanceName,instanceId,instancePermissions,groupId);
		}
		
		//esecuzione della query completa
		Document dataResponse = getBasePersistence().set(query);
		// An invalid result from the set service becomes a DataManagerException.
		if (!XSerenaLibrary.isValidResult(dataResponse))
			throw new DataManagerException(dataResponse);
	}

	/**
	 * Lookup keyed on class, instance and group ID. A NullPointerException, not a null return,
	 * signals that no record matched.
	 */
	private String retrieveInstanceAuthId(String instanceName, String instanceId, String groupId) throws NullPointerException, DataManagerException {
		String ret = null;
		
		//costruzione query per reperire l'ID di uno specifico InstanceAuth
		Document query = XSerenaLibrary.createSelectQuery(ConstantsAuth.SYSTEM_INSTANCE_AUTH);
		Element instanceElement = XSerenaLibrary.selectFirstDataClass(query);
		Element siaClassElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_CLASS_ATTR, instanceName);
		instanceElement = XSerenaLibrary.addCondition(instanceElement, siaClassElement);
		Element siaInstanceElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_INSTANCE_ATTR, instanceId);
		instanceElement = XSerenaLibrary.addCondition(instanceElement, siaInstanceElement);
		Element siaGroupElement = DocumentHelper.createElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_GROUP_ATTR);
		Element groupElement = siaGroupElement.addElement(Group.TAG);
		Element groupIdElement = groupElement.addElement("ID");
		XmlLibrary.setCDATA(groupIdElement,groupId);
		instanceElement = XSerenaLibrary.addCondition(instanceElement, siaGroupElement);
		instanceElement.addElement("ID");
		
		//recupero dei dati dal database
		Document dataResponse = getBasePersistence().get(query);
		
		//selezione dell'ID di instanceAuth
		Element newIdElement=(Element) dataResponse.selectSingleNode(INSTANCE_AUTH_ID_XPATH);
		ret = newIdElement.getText();
		
		return ret;
	}

	private Document createQueryToInsertInstanceAuth(String sessionId,
			String instanceName, String instanceId, String instancePermissions,
			String groupId) {
		Document query;

		query = createBaseQueryToSetInstanceAuth(sessionId, instanceName, instanceId, instancePermissions,
				groupId);
		
		Element instanceAuthElement = XSerenaLibrary.selectFirstDataClass(query);
		XSerenaLibrary.addOperationInsert(instanceAuthElement);
		
		return query;
	}

	/**
	 * The ID condition limits the update to the existing record; all other fields are rewritten
	 * from the source.
	 */
	private Document createQueryToUpdateInstanceAuth(String sessionId,
			String instanceName, String instanceAuthId, String instanceId, String instancePermissions,
			String groupId) {
		Document query;

		query = createBaseQueryToSetInstanceAuth(sessionId, instanceName, instanceId, instancePermissions,
				groupId);
		
		Element instanceAuthElement = XSerenaLibrary.selectFirstDataClass(query);
		XSerenaLibrary.addOperationUpdate(instanceAuthElement);
		
		Element idElement = XmlLibrary.createCDataElement("ID", instanceAuthId);
		XSerenaLibrary.addCondition(instanceAuthElement, idElement);
		
		return query;
	}

	/**
	 * Shared body of insert and update: class, instance, permissions and a nested group reference
	 * by ID.
	 */
	private Document createBaseQueryToSetInstanceAuth(String sessionId,
			String instanceName, String instanceId, String instancePermissions,
			String groupId) {
		Document query;

		query=XSerenaLibrary.createXSerenaDocument("request");
		query = XSerenaLibrary.addSession(query,sessionId);
		query = XSerenaLibrary.addService(query,"set");
		
		Element serviceElement = XSerenaLibrary.selectServiceElement(query);
		Element instanceAuthElement = serviceElement.addElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH);
		Element siaClassElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_CLASS_ATTR, instanceName);
		instanceAuthElement.add(siaClassElement);
		Element siaInstanceElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_INSTANCE_ATTR, instanceId);
		instanceAuthElement.add(siaInstanceElement);
		Element siaPermissionsElement = XmlLibrary.createCDataElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_PERMISSIONS_ATTR,instancePermissions);
		instanceAuthElement.add(siaPermissionsElement);
		Element siaGroupSlotElement = instanceAuthElement.addElement(ConstantsAuth.SYSTEM_INSTANCE_AUTH_GROUP_ATTR);
		Element siaGroupElement = siaGroupSlotElement.addElement(Group.TAG);
		siaGroupElement = XSerenaLibrary.addOperation(siaGroupElement,"insert");
		Element groupIdElement = XmlLibrary.createCDataElement("ID", groupId);
		siaGroupElement.add(groupIdElement);
		return query;
	}

	/**
	 * Only the exact text "1" enables propagation. A missing element throws NullPointerException,
	 * which setupAuths logs as an unreadable bean.
	 */
	private boolean mustPropagate(Element bean) {
		boolean ret = bean.elementText(PROPAGATE_ALWAYS).equals("1");
		return ret;
	}

	private DataManagerHome getBasePersistence(){
		return this.basePersistence;
	}

}
