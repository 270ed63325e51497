package eu.lordedor.serena.auth;

import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.CostantiArchitettura;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

//CUORE DEL SISTEMA DI AUTORIZZIONE
/**
 * Il compito di questa classe e' quello di processare la query in ingresso e 
 * verificare in cosa consistono le autorizzazioni del suo utente, 
 * aggiungendo alla query le condizioni e i campi di sistema che ne derivano.
 */
public class PermissionsHandler {
	
	private User currentUser = null;
	
	public final static int AUTH_NOTHING = 0;
	public final static int AUTH_READ = 1;
	public final static int AUTH_WRITE = 2;
	public final static int AUTH_PUBLISH = 3;
	
	public static final String FULL_PERMISSIONS = "333";
	
	protected static String XPATH_AUTH = "./service/auth";
	
	private SimpleDateFormat dateFormat = null;
	
	/**
	 * Crea un istanza di un Handler dei permessi per un dato utente.
	 * 
	 * @param user
	 */
	public PermissionsHandler(User user) {
		
		setCurrentUser(user);
		
		/*
		 * L'elaborazione del processDocument richiede che sia valorizzato
		 * questo dateFormat.
		 */
		try {
			String df = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"); 
			dateFormat = new SimpleDateFormat(df);
		} catch (SerenaException e) {
			LogService.getInstance().warn("InterfaceDateFormat non configurato, uso default");
			dateFormat = new SimpleDateFormat();
		}
		
	}
	
	/**
	 * Funzione che fa il parsing della query di ingresso.
	 * @param doc
	 * @param className
	 * @return
	 * @throws PermissionException
	 */
	public Document processDocument(Document doc, String className) throws PermissionException {
		
		String service = XSerenaLibrary.retrieveServiceName(doc);
		
		Element root = XSerenaLibrary.selectFirstDataClass(doc);
		
		Integer targetLevels = retrieveTargetLevels(root, null);
		
		if (targetLevels == null) {
			targetLevels = CostantiArchitettura.DEFAULT_ONTHOLOGY_MAX_DEPTH;
        	try {
				targetLevels = new Integer(PersistenceConfiguration.GetInstance().getParametro(CostantiArchitettura.ONTHOLOGY_MAX_DEPTH, "10")); 
			
			} catch (Exception e) {
				LogService.getInstance().debug("[PERMISSION HANDLER] Il parametro ONTHOLOGY_MAX_DEPTH di config_persistence deve essere un numero. Verra' usato il valore predefinito: 10");
		
			}
			
		}
		
		processElement(doc.getRootElement(), className, targetLevels, service, null, null, false);
		
		return doc;
	}

	
	
	/**
	 * Questa funzione e' il cuore della parte di valutazione delle autorizzazioni.  
	 * Funziona in modo ricorsivo per ogni elemento del documento, e aggiunge ad ognuno di essi
	 * le condizioni dei permessi e i campi di sistema.
	 *   
	 * @param requestSerenaElement
	 * @return @throws PermissionException
	 */
	private Element processElement(Element requestSerenaElement, String myClass,int targetLevels,String service, String parentInstanceName, String parentSlotName, boolean processOnlySystemAttributes) throws PermissionException{
		boolean setAuth = false;
		
		if (requestSerenaElement.selectSingleNode(XPATH_AUTH) != null) {
			return requestSerenaElement;
		}
		
		Element toProcess = null;
		
		GroupPermission theBestChoice = retrieveBestPermission(myClass);
		
		if (requestSerenaElement.getName().equals("serena")) {
			Collection<Element> collectionToProcess = requestSerenaElement.element("service").elements( myClass );
			for (Element tp : collectionToProcess) {
				processElement(tp, myClass, targetLevels,service,parentInstanceName,parentSlotName, processOnlySystemAttributes);
			}
			
			return requestSerenaElement;
		}

		toProcess = requestSerenaElement;
		
		String target = XSerenaLibrary.retrieveTarget(toProcess);
		
		/*
		 * Se per la corrente classe sto effettuando una GET e:
	     * - il target dell'operazione sulla classe non e' specificato (target = null); oppure 
	     * - e' pari ad un wildcard (target = *) allora:
	     * cambia il target in "?"
	     * Imposta l'operation a "select"
	     * 
	     * Poi espande l'elemento con tutti i suoi slot, oppure solo con quelli a terra.
	     */
	    if ("get".equalsIgnoreCase(service)) {
		    if (target == null || target.equals("*")) {
				XSerenaLibrary.addTarget(toProcess, "?");
				XSerenaLibrary.addOperation(toProcess,"select");
				
				boolean inverse = false;
				boolean virtual = false;
				
				if (parentInstanceName != null && parentSlotName != null) {
					/**
					 * prelevare in cache i dettagli della classe ed il campo specifici
					 */
					Element parentBeanItem = null;
					try {
						parentBeanItem = BeanCache.getInstance().getEntityItem(parentInstanceName, parentSlotName);
					} catch (DocumentException e) {
						LogService.getInstance().error("Bean non trovato "+parentInstanceName +"/"+parentSlotName);
					}
					if (parentBeanItem != null) {
						Element inv = (Element) parentBeanItem.selectSingleNode("./xml/inverse");
						if (inv != null && inv.getText().equals("1")) {
							inverse = true;
						}
						Element virt = (Element) parentBeanItem.selectSingleNode("./xml/virtual");
						if (virt != null && virt.getText().equals("1")) {
							virtual = true;
						}
					}
				}
				/*
				 * Con targetLevels positivo, e se il riferimento dal padre non e' inverso ne' virtuale,
				 * aggiungo all'elemento tutti gli elementi possibili per quella definizione.
				 */
				if (targetLevels > 0 && !inverse && !virtual) {
					expandAllElements(toProcess);
				} else {
					/**
					 * E' possibile che targetLevels abbia valore zero o negativo per cui nessun figlio viene valorizzato
					 * Tuttavia almeno i campi a terra, se richiesto un get, vanno in ogni caso aggiunti!
					 */
					expandOnlyGroundElements(toProcess);
				}
		    }
	    }

	    /**
	     * Aggiunge la condizione del gruppo che a questo punto sta processando
	     */
		if (!processOnlySystemAttributes) {
			processGroupPermission(theBestChoice, toProcess, myClass, setAuth, service);
		}
		processSystemAttributes(theBestChoice, toProcess, myClass);
		
		/*
		 * Cerco i requestSerenaChildren di requestSerenaElement
		 * 
		 * Per ogni figlio eseguo ricorsivamente processElement
		 */
		for(Element child : toProcess.elements()) {
			String slotName = child.getName();

			if (!slotName.equals("condition") ) {

				if (!  BeanCache.getInstance().isAGroundSlot(toProcess.getName(), slotName)  ) {
					
					/*
					 * Se uno slot che non e' a terra e' vuoto, aggiunge ricorsivamente la classe
					 * a regime ma solo per la query di GET
					 */
					if ("get".equalsIgnoreCase(service)) {
						if (child.elements().isEmpty()) {
							/*
							 * Aggiunge la classe a codominio dello slot; se lo slot e' di tipo 29
							 * limita targetLevels a 1.
							 */
							String class_target = null;
							try {
								class_target = BeanCache.getInstance().getEntityItem(toProcess.getName(),slotName).selectSingleNode("xml/class").getText();
							} catch (DocumentException e) {
                              LogService.getInstance().warn(  "[PermissionHandler] Problemi nell'individuare la classe a codominio");
								
							}
							if (class_target != null && !class_target.isEmpty())  {
								Element el = child.addElement(class_target);
								try {
									if (  BeanCache.getInstance().getEntityItem(toProcess.getName(),slotName).elementText("type").equals("29")) {
										XSerenaLibrary.addTargetLevels(el, 1);
									}
								} catch (DocumentException e) {
									LogService.getInstance().warn("[PermissionHandler] Problemi nell'individuare il tipo a codominio");

								} 
								
							}
						}	
					}
					
				} 
				
				for(Element nephew : child.elements()) {
					int nephewTargetLevels = retrieveTargetLevels(nephew, targetLevels -1);
					if ("get".equalsIgnoreCase(service)) {
						processElement(nephew, nephew.getName(), nephewTargetLevels ,service,  toProcess.getName(), slotName, false);
					} else if ("set".equalsIgnoreCase(service)) {
						processElement(nephew, nephew.getName(), nephewTargetLevels ,service, toProcess.getName(), slotName,true);
					}
				}
			}
		}
			
		return requestSerenaElement;
	}

	/**
	 * Aggiunge a toProcess tutti gli elementi figli a terra
	 * @param toProcess
	 */
	private void expandOnlyGroundElements(Element toProcess) {
		try {
			Element bean = BeanCache.getInstance().getEntityBean(toProcess.getName());
			List<Element> items = (List) bean.selectNodes(".//attributes/item/xml/name");  
			String it;
			for (Element item : items) {
				it = item.getText();
				if (BeanCache.getInstance().isAGroundSlot(toProcess.getName(), it)) {
					toProcess.addElement(it);
				}
			}	
		} catch (DocumentException e) {

			e.printStackTrace();
		}
		
		
	}

	/**
	 * Espande tutti gli elementi dentro toProcess, da <thisclass/> ottieni tutti i figli
	 * @param toProcess
	 */
	private void expandAllElements(Element toProcess) {
		try {
			Element bean = BeanCache.getInstance().getEntityBean(toProcess.getName());
			List<Element> items = (List) bean.selectNodes(".//attributes/item/xml/name");  
			for (Element item : items) {
				String it = item.getText();
				toProcess.addElement(it);
			}	
		} catch (DocumentException e) {
			e.printStackTrace();
		}  
	}

	
	private Integer retrieveTargetLevels(Element instance, Integer defaultTargetLevels ) {
		Integer targetLevels = XSerenaLibrary.retrieveTargetLevels(instance);
		if (targetLevels == null) {
			String target = XSerenaLibrary.retrieveTarget(instance);
			if (("?").equals(target)) {
				targetLevels = 1;
			} else {
				targetLevels = defaultTargetLevels;
			}
		}
		
		
		return targetLevels;
	}
	
	
	
	/**
	 * Aggiunge al nodo service un blocco auth con le condizioni di base.
	 * @param theBestChoice
	 * @param requestSerenaElement
	 */
	private void setAuthGet(GroupPermission theBestChoice, Element requestSerenaElement ) {
		
		Element anElem = requestSerenaElement.element("service").addElement("auth");
		
		Element tmp = anElem.addElement("deletion_flag");
		tmp.setText("0");
		
		if (!theBestChoice.hasFullPermissions()) {
			tmp = anElem.addElement("activation_flag");
			tmp.setText("1");
		}
		
	}
	
	private void updateAuthGet(Element anElement, Element requestSerenaElement ) {
		
		Element anElem = requestSerenaElement.getParent().element("auth");
		
		if (anElem == null) {
			anElem = requestSerenaElement.getParent().addElement("auth");
		}
		
		anElem.add(anElement.createCopy());
		
	}
	
	/**
	 * Aggiunge alla condizione una clausola sempre falsa (ID = -1), in modo da rendere
	 * la query senza risultati quando i permessi non la consentono.
	 * @param cond
	 */
	protected void addFalseCondition(Element cond){
		Element tmp = cond.addElement("ID");
		tmp.setText("-1");
	}
	
	
	
	/**
	 * Applica alla condizione dell'elemento i permessi dei gruppi dell'Utente.
	 * 
	 * @param theBestChoice
	 * @param requestSerenaElement
	 * @throws PermissionException
	 */
	protected void processGroupPermission(GroupPermission theBestChoice, Element requestSerenaElement,String myClass,boolean setAuth,String service) throws PermissionException {
		Element tmpCondition = null, newCondition = null;
		Element conditionElement = requestSerenaElement.element("condition");
		
		if (conditionElement == null) {
			conditionElement = requestSerenaElement.addElement("condition");
		}
		
		tmpCondition = conditionElement.addElement("deletion_flag");
		tmpCondition.setText("0");
		
		if (setAuth)	updateAuthGet(tmpCondition, requestSerenaElement);
		
		if (service.equalsIgnoreCase("get") ){
			if ( !conditionElement.elements().isEmpty() ){
				List<Element> children = conditionElement.elements();
				Element firstValidChild = children.get(0);
				if (!firstValidChild.getName().equals("and") )  {
					conditionElement = conditionElement.addElement("and");
					for (Element aChild : children) {
						aChild.getParent().remove(aChild);
						conditionElement.add(aChild);
					}
				}
			}
		}
		
		/*
		 * Se la classe ha permessi a livello di istanza, filtra sugli ID consentiti
		 * (o su nessuno, se non ce ne sono).
		 */
		if (PermissionsCache.classHasInstanceLevelPermission(myClass)  ) {
			
			if ( theBestChoice.hasInstances ) {
				
				tmpCondition = conditionElement.addElement("ID");
				tmpCondition.addAttribute("operator", "in");
				
				StringBuffer inList = new StringBuffer();
				
				for (String x : theBestChoice.instances) {
					inList.append(x + ",");
				}
				
				String res = inList.toString();
				tmpCondition.setText(res.substring(0, res.length() - 1));
			
			} else {
				tmpCondition = conditionElement.addElement("ID");
				tmpCondition.setText("-1");
				
			}
		
		}
		
		
		
		if ( XSerenaLibrary.isRootElement(requestSerenaElement) ) {
			if (service.equals("get")) {
				if (theBestChoice.hasNothing()) {
					throw new PermissionException("PERMESSI NON SUFFICIENTI PER ESEGUIRE LA RICHIESTA: (" + myClass + ")" + theBestChoice.everyone + theBestChoice.colleagues + theBestChoice.user);
				} 
			} else {
				if (service.equals("set")) {
					if (theBestChoice.isAtMostReadOnly() ) {
						throw new PermissionException("PERMESSI NON SUFFICIENTI PER ESEGUIRE LA RICHIESTA: (" + myClass + ")" + theBestChoice.everyone + theBestChoice.colleagues + theBestChoice.user);
					}
				}
			}
		}
		
   	/*
   	 * Condizioni in OR per i livelli everyone, colleagues e user.
   	 * Se il livello everyone e' pieno non viene aggiunta alcuna condizione;
   	 * se l'OR resta vuoto non viene aggiunto.
   	 */
   	Element or3Conditions = DocumentHelper.createElement("or");
		switch (theBestChoice.everyone) {
			case AUTH_READ: if (service.equals("set")) {
				addFalseCondition(or3Conditions);
				break;
			}
			case AUTH_WRITE: tmpCondition = or3Conditions.addElement("activation_flag"); 
			tmpCondition.setText("1"); break;
			case AUTH_PUBLISH: return;
			default: break;
		}
		
		if (theBestChoice.colleagues > theBestChoice.everyone) {
			
			switch (theBestChoice.colleagues) {
				case AUTH_READ: if(service.equals("set")) {
					addFalseCondition(or3Conditions);
					break;
				}
				case AUTH_WRITE:	{
					String colleagues = ColleaguesCache.getColleaguesForAsString(getCurrentUser()); 
					newCondition = or3Conditions.addElement("and");
					tmpCondition = newCondition.addElement("activation_flag");
					tmpCondition.setText("1");
					tmpCondition = newCondition.addElement("creation_user");
					tmpCondition.addAttribute("operator", "in");
					tmpCondition.setText(colleagues);
					break;
				}
				case AUTH_PUBLISH: {
					String colleagues = ColleaguesCache.getColleaguesForAsString(getCurrentUser());
					newCondition = or3Conditions.addElement("creation_user");
					newCondition.addAttribute("operator","in");
					newCondition.setText(colleagues);
					break;
				}
				default : break;
				
			}
		}
		
		if (theBestChoice.user > theBestChoice.colleagues ) {
			switch (theBestChoice.user) {
				case AUTH_READ: if(service.equals("set")) {
					addFalseCondition(or3Conditions);
					
					break;
				}
				case AUTH_WRITE: {
					newCondition = or3Conditions.addElement("and");
					tmpCondition = newCondition.addElement("activation_flag");
					tmpCondition.setText("1");
					tmpCondition = newCondition.addElement("creation_user");
					tmpCondition.setText(getCurrentUser().getUsername());
					break;
				}
				case AUTH_PUBLISH: {
					tmpCondition = or3Conditions.addElement("creation_user");
					tmpCondition.setText(getCurrentUser().getUsername());
					break;
				}
				default: break;
			}
		}
		
		if (setAuth)	updateAuthGet(or3Conditions, requestSerenaElement);
		
		if ( !or3Conditions.elements().isEmpty()) {
			conditionElement.add(or3Conditions);
		}
			
	}
	
	
	
	protected void processSystemAttributes(GroupPermission theBestChoice, Element classElement,String myClass) throws PermissionException {
	 
	/*
	 * Aggiunge all'elemento i campi di sistema in base all'operazione
	 * (delete, insert, update, select).
	 */
		
		Element attrNode = null;
		
		String username = getCurrentUser().getUsername();
		String currentDate = retrieveCurrentDate();
		
		String theOperation = "";
		try {
 		theOperation = classElement.attributeValue("operation");
		
		if (theOperation.equals("delete")) {
			
			attrNode = classElement.addElement("deletion_user");
			attrNode.setText(username);
			
			attrNode = classElement.addElement("deletion_date");
			attrNode.setText(currentDate);
			
		} else if (theOperation.equals("insert")) {
			
			if (classElement.element("activation_flag") == null ) {
			
				attrNode = classElement.addElement("activation_flag");
			
				if (theBestChoice.direct_publishing || forceDirectPublishing(myClass) )
					attrNode.setText ("1");
				
				else attrNode.setText("0");
				
			}
			
			attrNode = classElement.addElement("deletion_flag");
			attrNode.setText("0");
			
			if (classElement.element("creation_user") == null ) {
				
				attrNode = classElement.addElement("creation_user");
				if (myClass.equals("_system_user")) {
					attrNode.setText(classElement.elementText("user_user_id"));
				} else {
						attrNode.setText(username); 		
					 }
				}
			
			if (classElement.element("creation_date") == null ) {
				attrNode = classElement.addElement("creation_date");
				attrNode.setText(currentDate);
			}
			
			if (classElement.element("last_modification_user") == null ) {
				attrNode = classElement.addElement("last_modification_user");
				attrNode.setText(username);
			}
			
			if (classElement.element("last_modification_date") == null ) {
				attrNode = classElement.addElement("last_modification_date");
				attrNode.setText(currentDate);
			}
			
			
		} else if (theOperation.equals("update")) {
			
			if (classElement.element("activation_flag") == null) {
				
				attrNode = classElement.addElement("activation_flag");
				
				if (theBestChoice.direct_publishing || forceDirectPublishing(myClass)) 
					attrNode.setText("1");
				else 
					attrNode.setText("0");
			}
			
			/*
			 * Caso particolare, permetto di aggiornare il creation_user SE la classe è _system_user
			 */
			if (myClass.equals("_system_user") && classElement.element("creation_user") != null && classElement.element("user_user_id") != null ) {
				attrNode = classElement.element("creation_user");
				attrNode.setText(classElement.elementText("user_user_id"));					
			}
			
			
			if (classElement.element("last_modification_user") == null) {
				attrNode = classElement.addElement("last_modification_user");
				attrNode.setText(username);
			}
			
			if ( classElement.element("last_modification_date") == null) {
				attrNode = classElement.addElement("last_modification_date");
				attrNode.setText(currentDate);
			}
			
		}
		else if (theOperation.equals("select")) {
			if (classElement.attributeValue("target").equals("?")) {
				
				if ( classElement.element("creation_user") == null) {
				
					attrNode = classElement.addElement("creation_user");
					
				}
				
				if ( classElement.element("activation_flag") == null) {
					
					attrNode = classElement.addElement("activation_flag");
					
				}
				
			}
			
		}
		
		} catch (Exception any ) {
			LogService.getInstance().warn("[PermissionHandler]->processSystemAttributes: going on inspite of exception on " + classElement.asXML() + ": " + any.getMessage());
		}
		
	}
	
	private boolean forceDirectPublishing(String myClass) {
		boolean retVal = false;
		try{
			if(myClass.equals("_system_attachment") || myClass.equals("_system_access") || myClass.equals("_system_log"))
				retVal = true;
		
		}catch(Exception e){
			LogService.getInstance().error("[PermissionHandler] errore in forceDirectPublishing "+e.toString());
			retVal = false;
		}
		return retVal;
	}
	
	private String retrieveCurrentDate() {
		return dateFormat.format(new Date());
	}
	
	
	private GroupPermission retrieveBestPermission(String myClass) throws PermissionException {
		
		try {
		    List<Group> groups = getCurrentUser().getGroups();
		    GroupPermission thisGroupTry;
		    
		    GroupPermission groupsClassPermission = new GroupPermission();
	
		    for (Group aGroup : groups) {
		    	thisGroupTry = new GroupPermission();
		    	
		    	thisGroupTry.tryNewRawValue(aGroup.getDefault_permissions());
		    	
		    	if (aGroup.getClassAuth().containsKey(myClass)) {
		    		thisGroupTry.newClassValue((String) aGroup.getClassAuth().get(myClass));
		    	}
		    	
		    	groupsClassPermission.tryNewPublishValue(aGroup.isDirect_publishing());
		    		
		    	if (groupsClassPermission.tryNewRawValue(thisGroupTry.asTriple())) { 
	
		    		/*
		    		 * L'addInstances aggiunge le istanze consentite al Group Permission
		    		 * complessivo.
	    			 */
		    		
		    			if (aGroup.getInstanceAuth().containsKey(myClass)) {
		    				groupsClassPermission.addInstances(((Hashtable) aGroup.getInstanceAuth().get(myClass)).keySet());
		    			}
				    	
		    	
		    	
		    	}
		    	
		    }
		    
		    if (!groupsClassPermission.consistencyCheck()) {
		    	throw new PermissionException("[PERMISSION HANDLER] Permessi reperiti inconsistenti - devono essere X1>=X2=>X3");
		    }
		    
	    return groupsClassPermission;
		    
		} catch (Exception e) {
			
			throw new PermissionException("[PERMISSION HANDLER] Errore connessione database o reperimento permessi");
			
			
		}
	}
	
	
	
	
	
	/**
	 * Guarda se l'utente ha i permessi 
	 * @return
	 */
	private boolean instanceAccessCheck(Element theInstance, int accessLevel,String myClass) {
		try {
		
			if (theInstance.element(myClass) != null) {
				theInstance = theInstance.element(myClass) ;
			}
			
			List<Group> groups = getCurrentUser().getGroups();
			
			boolean accessPermitted = false;
			
			/*
			 * Un'istanza cancellata non e' accessibile.
			 */
			
			if (isDeleted(theInstance)) return false;
			
			String idInstance = theInstance.elementText("ID");
			String creationUser = theInstance.elementText("creation_user");
			GroupPermission groupsClassPermission = new GroupPermission();
			
			Vector<String> colleagues = ColleaguesCache.getColleaguesFor(getCurrentUser());
			
	    	String classPermissions;
			
	    	for (Group aGroup : groups) {
	    		
	    		if (idInstance!=null) {
	    			
		    		if ( aGroup.getInstanceAuth().containsKey(myClass) ) {
	
		    			if (!accessPermitted) {
		    			
		    			accessPermitted = ((Hashtable) aGroup.getInstanceAuth().get(myClass)).containsKey(idInstance);
		    			/*
		    			 * Basta che un gruppo consenta l'istanza: equivale alla logica di un (P or Q).
		    			 */
		    			
		    			}
		    			
		    		}
		    		     		
	    		}
	    		
	    		classPermissions = aGroup.getDefault_permissions();
	    		
	    		if (aGroup.getClassAuth().containsKey(myClass)) classPermissions = (String) aGroup.getClassAuth().get(myClass);
	    		
	    		groupsClassPermission.tryNewRawValue(classPermissions);
	    		
	    	}
	    	
	    	boolean hasInstancePermission = !(PermissionsCache.classHasInstanceLevelPermission(myClass));
	    	
	    	hasInstancePermission = hasInstancePermission || accessPermitted ;
	    	
	    	if (!(hasInstancePermission)) return false;
	    	
	    	
	    	/*
	    	 * even if with hasInstancePermission true, now i'm really doing the check below
	    	 */ 
	    	
	    	if (groupsClassPermission.everyone >= accessLevel || 
	    		(groupsClassPermission.colleagues >= accessLevel && colleagues.contains(creationUser)) ||
	    		(groupsClassPermission.user >= accessLevel && getCurrentUser().getUsername().equals(creationUser))) {
	    		
	    		return true;

	    	} else {
	    		return false;
	    	}
	    	
		} catch (PermissionException p) {
			
			LogService.getInstance().error("instanceAccessCheck threw PermissionException " + p.toString());
			
			return false;
		}
		
	}
	
	/**
	 * Questi metodi accettano un xml class-named
	 * 
	 * @param theInstance
	 * @param accessLevel
	 * @return
	 */
	private boolean classAccessCheck(Element theInstance, int accessLevel, String myClass) {
		

		if (theInstance.element(myClass) != null) {
			theInstance = theInstance.element(myClass) ;
		}
		
		if (isDeleted(theInstance)) return false;

		return classAccessCheck(accessLevel, myClass);	
	}
	
	/**
	 * Questi metodi accettano solamente il codice della classe
	 * @param accessLevel
	 * @return
	 */
	private boolean classAccessCheck( int accessLevel, String myClass) {
		
		List<Group> groups = getCurrentUser().getGroups();
		GroupPermission groupsClassPermission = new GroupPermission();

		String classPermissions;
		
		for (Group aGroup : groups) {
			classPermissions = aGroup.getDefault_permissions();
			
			if (aGroup.getClassAuth().containsKey(myClass)) {
				classPermissions = (String) aGroup.getClassAuth().get(myClass);
			}
			
			groupsClassPermission.tryNewRawValue(classPermissions);
			
		}
		
    	if (groupsClassPermission.everyone >= accessLevel || 
    			groupsClassPermission.colleagues >= accessLevel ||
     			groupsClassPermission.user >= accessLevel) {
    		
    		return true;

    	} else {
    		return false;
    	}
		
	}
	
	public boolean hasFullClassPermission(String myClass) {
		GroupPermission groupPermission = getGroupPermission(myClass);
		
		if (groupPermission.everyone == AUTH_PUBLISH && groupPermission.colleagues == AUTH_PUBLISH && groupPermission.user == AUTH_PUBLISH) {
			return true;
		} else {
			return false;
		}
	}
	
	// deletion_flag vale "true" o "1" (come lo restituisce il database) per un'istanza cancellata
	private static boolean isDeleted(Element instance) {
		String deletionFlag = instance.elementText("deletion_flag");
		return deletionFlag != null && (deletionFlag.equals(Boolean.TRUE.toString()) || deletionFlag.equals("1"));
	}
	
	private boolean isColleague(String user) {
		try {
			return user != null && ColleaguesCache.getColleaguesFor(getCurrentUser()).contains(user);
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean canPublish(Element instance, String myClass) {
		// il metodo dato un instance verifica se l'utente puo' pubblicare
		// in base ai suoi permessi
		// instance e' necessario per adattare la verifica ai permessi individuali dell'utente
		// se il gruppo lo permette.
		
		boolean ret = false;
		String creationUser = instance.elementText("creation_user");
		GroupPermission groupPermission = getGroupPermission(myClass);

		if (hasFullClassPermission(myClass) || 
				(groupPermission.user == AUTH_PUBLISH && (creationUser == null || creationUser.isEmpty())) || 
				(groupPermission.user == AUTH_PUBLISH && getCurrentUser().getUsername().equals(creationUser)) ||
				(groupPermission.colleagues == AUTH_PUBLISH && isColleague(creationUser)) ) {
			
			ret = true;
			
		}
		
		return ret;
	}
	
	private GroupPermission getGroupPermission(String myClass) {
		List<Group> groups = getCurrentUser().getGroups();
		GroupPermission ret = new GroupPermission();
		String classPermissions;
		
		for (Group aGroup : groups) {
			classPermissions = aGroup.getDefault_permissions();
			
			if (aGroup.getClassAuth().containsKey(myClass)) {
				classPermissions = (String) aGroup.getClassAuth().get(myClass);
			}
			
			ret.tryNewRawValue(classPermissions);
			
		}
		
		return ret;
	}
	
	

	public boolean instanceReadAccessCheck(Element data,String myClass) {
		return instanceAccessCheck(data, AUTH_READ, myClass);
	}

	public boolean instanceWriteAccessCheck(Element data,String myClass) {
		return instanceAccessCheck(data, AUTH_WRITE, myClass);
	}
	
	public boolean instancePublishAccessCheck(Element data,String myClass) {
		return instanceAccessCheck(data, AUTH_PUBLISH, myClass);
	}
	
	public boolean classReadAccessCheck(Element data,String myClass) {
		return classAccessCheck(data, AUTH_READ, myClass);
	}
	
	public boolean classWriteAccessCheck(Element data, String myClass) {
		return classAccessCheck(data, AUTH_WRITE, myClass);
	}
	
	public boolean classPublishAccessCheck(Element data,String myClass) {
		return classAccessCheck(data, AUTH_PUBLISH, myClass);
	}
	
	public boolean classReadAccessCheck(String myClass) {
		return classAccessCheck(AUTH_READ, myClass);
	}
	
	public boolean classWriteAccessCheck(String myClass) {
		return classAccessCheck(AUTH_WRITE, myClass);
	}
	
	public boolean classPublishAccessCheck(String myClass) {
		return classAccessCheck(AUTH_PUBLISH, myClass);
	}
	
	
	
	/**
	 * Resituisce l'istanza di <code>User</code> di cui sono stati processati
	 * i permessi.
	 * 
	 * @return istanza di <code>User</code>
	 */
	private User getCurrentUser() {
		return currentUser;
	}

	private void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
	
}
