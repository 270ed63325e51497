/*
 * Applies the inserts, updates and deletes described by an XML request to persistent objects,
 * walking the request tree and following relationships between persistent classes. updateFromXml
 * detaches the <auth> and <system> elements, recurses through updateFromXmlAndReturnId, and
 * commits or rolls back through one SerenaBeanLogic built on the current session. For each element
 * that carries an operation, the recursion either creates a new instance (insert) or loads the
 * rows matched by its <condition> (update, delete). It then runs loopOverChildren, which for each
 * child does a pre-step, a recursive call and a post-step, and finally inserts or updates the
 * instance. The pre-step rewrites child elements in place (operation attributes, conditions,
 * foreign-key elements) before the child is recursed into, so the order of these calls matters.
 * The detached elements are kept in fields for the length of a call, and updateFromXml is
 * synchronized.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.sql.Query;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/*
 * Esegue insert, update e delete a partire da una richiesta XML,
 * percorrendo ricorsivamente gli elementi e le relazioni fra le classi
 * persistenti.
 */
public class PersistenceSetter
        extends PersistenceHandler {

	private static final long serialVersionUID = 1L;

    /**
     *
     * Costruttore
     * @param aPersistenceMapper
     *            PersistenceMapper
     */
    public PersistenceSetter(PersistenceMapper aPersistenceMapper) {

        // Starts with an empty register; init() later replaces it with a fresh empty one.
        newIdRegister = new Hashtable();
        myPersistenceMapper = aPersistenceMapper;
    }

    protected PersistenceMapper myPersistenceMapper = null;

    /**
     * Detached <auth> and <system> elements of the request being processed, overwritten on every
     * updateFromXml call; the system element is handed to each instance before its delete, insert
     * or update.
     */
    protected Element xmlAuth = null;
    protected Element xmlSystem = null;

    // =========================================================================
    // Implementazione dei metodi della classe astratta
    // =========================================================================

    /**
     * myErrorCode
     *
     * @return String
     */
    protected String myErrorCode() {
        // Fixed value returned for the abstract hook; PersistenceHandler decides how it is used.
        return "03";
    }

    /**
     * myCommand
     *
     * @return String
     */
    protected String myCommand() {
        // Fixed command name returned for the abstract hook.
        return "set";
    }

    public void init()
    {
    	// Gives the handler a new, empty register.
    	this.newIdRegister = new Hashtable();
    }
    
    /**
     * updateFromXml
     *
     * @param serenaRoot
     *            Element
     * @return Element
     */
    public synchronized Element updateFromXml(Element serenaRoot) {

        // ret always holds a result element on return: success with the new id, or failure with
        // the exception text.
        Element ret = null;
        SerenaBeanLogic finaliser = null;
        try {

        	// Called first, from the request root, before currentSession is handed to the
        	// finaliser and to every instance built during the recursion.
        	this.setSessionId(serenaRoot);
        	
            // rimuove auth e system dalla richiesta
            xmlAuth = (Element) serenaRoot.selectSingleNode(XPATH_AUTH);
            // Detaching these elements keeps the recursion from visiting them as ordinary children
            // of the root.
            if (this.xmlAuth != null) {
            	this.xmlAuth.getParent().remove(this.xmlAuth);
            }
            this.xmlSystem = (Element) serenaRoot.selectSingleNode(XPATH_SYSTEM);
            if (this.xmlSystem != null) {
            	this.xmlSystem.getParent().remove(this.xmlSystem);
            }
            // lavora
            finaliser = new SerenaBeanLogic(currentSession);
            // For a root without an operation attribute this is the id returned by its last child.
            // For example, a root holding two insert elements yields the id of the second inserted
            // object.
            int newId = updateFromXmlAndReturnId(serenaRoot);
            // A failed commit is turned into an exception, so it is handled by the generic catch
            // below and triggers a rollback.
            if (!finaliser.commit()) {
                throw new SerenaException("Errore nel commit finale!!!!");
            }

            // On success the result carries the id under the key "new_id", for instance "57", or
            // "-1" when nothing was inserted or updated.
            ret = this.buildResult(true, "new_id", new Integer(newId).toString());
        }
        catch (SQLException aE) {
            // finaliser is still null only when the failure happened before it was built, for
            // example while reading the session id; in that case nothing is rolled back.
            if (finaliser != null) {
                finaliser.rollback(aE);
            }
            // The failure result also carries the database vendor error code taken from the
            // SQLException.
            ret = this.buildResult(false, aE.toString(), aE.getErrorCode(), PersistenceSetter.class.getName());
        }
        catch (Exception aE) {
            if (finaliser != null) {
                finaliser.rollback(aE);
            }
            else {
                // Logged here only when there is no finaliser; otherwise the exception goes to
                // rollback instead.
                LogService.getInstance().error("[PERSISTENCE SETTER] Si e' verificato un errore", aE);
            }
            ret = this.buildResult(false, aE.toString(), PersistenceSetter.class.getName());
        }

        return ret;
    }

    // =========================================================================
    // Ricorsione sull'XML con identificazione e esecuzione dell'operazione in
    // cascata sui figli
    // =========================================================================

    protected int updateFromXmlAndReturnId(Element currentElement) throws SerenaException,
            SQLException {

        // Stays -1 when no object is inserted or updated, for example for a delete, or for an
        // update whose condition matches no rows.
        int newObjectId = -1;
        SerenaBeanLogic theConditionClassInstance = null;
        SerenaBeanLogic anActualInstance = null;
        BeanLogic tmp = null;

        // operator is used only by deletes, where it is passed to recursiveDeleteByQuery.
        String operation = currentElement.attributeValue("operation");
        String operator = currentElement.attributeValue("operator");

        // costruisco l'oggetto di persistenza corrispondente
        if (operation != null) {

            // Only elements whose name maps to a persistent class may carry an operation; an
            // unmapped element with an operation aborts the whole request.
            String peristentClassName = PersistenceMapper.GetPersistenceClassFor(currentElement.getName());
            if (peristentClassName == null) {
                throw new SerenaException("Impossibile mappare classe serena " + currentElement.getName());
            }

            if (operation.equals("insert")) {

                // crea istanza fisica vuota e ne richiede l'id
                anActualInstance = new SerenaBeanLogic(peristentClassName, currentSession);
                anActualInstance.setNewId();
                // propaga l'operazione insert in cascata a tutta la discendenza
                this.addInsertOperationToSubTree(currentElement, false);

                // loop su tutti gli elementi figli
                return loopOverChildren(operation, currentElement, anActualInstance, null, 0);

            }

            // carica l'oggetto che ha le caratteristiche selezionate, a partire
            // dalla condizione di filtro specificata
            LogService.getInstance().debug("Looking for condition on " + currentElement.getName());
            // The condition instance only selects the target rows; every matched row then gets its
            // own fresh instance below.
            theConditionClassInstance = new SerenaBeanLogic(peristentClassName, currentSession);
            setConditionsOnInstance(theConditionClassInstance, currentElement);
            theConditionClassInstance.loadByQuery();
            QueryResult qR = theConditionClassInstance.getQueryResult();
            // loop su tutti gli oggetti selezionati dalla condizione di
            // filtro
            for (int j = 0; j < qR.numeroRighe(); j++) {

                tmp = qR.asIndexedBeanLogic(j);
                // costruisco l'oggetto sui cui eseguire l'istruzione
                anActualInstance = new SerenaBeanLogic(peristentClassName, currentSession);
                // Only the id is copied from the loaded row; a new instance per row keeps values
                // collected for one row from leaking into the next.
                anActualInstance.setId(tmp.getId());

                if (operation.equals("delete")) {

                	// A delete does not visit the element's children here; cascading is left to
                	// recursiveDeleteByQuery.
                	anActualInstance.setXmlSystem(this.xmlSystem);
                    anActualInstance.recursiveDeleteByQuery(operator);
                }
                else if (operation.equals("update")) {

                    // The query result and row index are passed so that relationship handling can
                    // read this row's foreign-key columns.
                    newObjectId = this.loopOverChildren(operation, currentElement, anActualInstance, qR, j);

                }
                else {
                    // An unknown operation is only detected once a row has matched; with zero
                    // matching rows the method just returns -1.
                    throw new SerenaException("Tag operation di tipo inatteso:" + operation);
                }

            }

            return newObjectId;
        }
        else {

            // An element without an operation is a plain container: its children are processed
            // with no instance, and the result is that of the last child.
            newObjectId = loopOverChildren(operation, currentElement, null, null, 0);
        }
        return newObjectId;
    }

    // *************************************************************************
    // imposta i filtri dell'elemento <condition> sull'istanza
    // *************************************************************************
    protected void setConditionsOnInstance(SerenaBeanLogic condInstance, Element currentElement)
            throws SerenaException {

        String operation = currentElement.attributeValue("operation");
        // Conditions are applied only for update and delete; for any other operation the instance
        // keeps no filters.
        if (operation != null && (operation.equals("update") || operation.equals("delete"))) {
            // setta le condizioni
            Element cond = currentElement.element("condition");
            if (cond != null) {

                // Walks every node and uses only the elements, skipping text and comments. For
                // example, <condition><CODE operator="like">A%</CODE></condition> adds a filter on
                // CODE with value "A%" and operator "like". The operator is null when the
                // attribute is absent.
                int size = cond.nodeCount();
                String value = null;
                String operator = null;
                for (int i = 0; i < size; i++) {
                    Node siblingNode = cond.node(i);
                    if (siblingNode instanceof Element) {
                        value = siblingNode.getText();
                        operator = ((Element) siblingNode).attributeValue("operator");
                        condInstance.addCustomisedFilterEntry(
                        		((Element) siblingNode).getName(), value, operator);
                    }
                }
            }
        }

    }

    // *************************************************************************
    // ricorsione sugli elementi figli e operazione finale sull'elemento
    // *************************************************************************
    protected int loopOverChildren(String operation, Element currentElement,
                                   SerenaBeanLogic aSerenaInstance, QueryResult qr, int qrIndex) throws
            SerenaException, SQLException {

        int updatedObjId = -1;
        int currentObjId = -1;

        // currentObjId is -1 for a container element; otherwise it is the id used as the
        // foreign-key value when relationships are prepared.
        if (aSerenaInstance != null) {
            currentObjId = aSerenaInstance.getId();
        }

        List<Element> childrenElements = currentElement.elements();
        for (Element childElement :  childrenElements)
        {
        	// The pre-step must run before the recursive call, because it may rewrite the child
        	// element (operation, condition, foreign-key values) that the recursion then acts on.
        	if  (this.operationPreRecursiveStep(operation, aSerenaInstance, childElement, currentObjId, qr, qrIndex))
        	{
        		// chiamata ricorsiva
                updatedObjId = this.updateFromXmlAndReturnId(childElement);
                // analisi del ritorno e conclusione di operazioni eventualmente
                // dipendenti da update/insert/delete dei
                // figli
                this.operationPostRecursiveStep(operation, aSerenaInstance, childElement.getName(), updatedObjId);
        	}
            
        }

        // esegui l'operazione calcolata sull' elemento corrente
        if (aSerenaInstance != null) {
            // The final step runs only after all children, so every field value and link id
            // gathered from them is part of the insert or update.
            return operationFinalStep(operation, aSerenaInstance, currentObjId);
        }
        else {
            // Without an instance the result is the last child's id, or -1 when there are no child
            // elements.
            return updatedObjId;
        }
    }

    // *************************************************************************
    // elaborazione del nodo figlio prima della ricorsione: restituisce true
    // se il nodo va elaborato ricorsivamente
    // *************************************************************************
    protected boolean operationPreRecursiveStep(String operation,
                                                SerenaBeanLogic theInstance, Element theNode, int newId, QueryResult qr, int qrIndex)
            throws SerenaException , SQLException{

        // naviga le relazioni
        String serenaAttribute = theNode.getName();

        // Under a container every child is recursed into, with no relationship or field handling.
        if (theInstance == null) {
            return true;
        }
        else if (serenaAttribute.equals("condition")) {
            // l'elemento <condition> non viene elaborato ricorsivamente
            return false;
        }
        else if (this.checkAndProcessCollapsedRelationship(theInstance, theNode)) {
            // A collapsed relationship has already been stored as a single value of the instance,
            // so its element is not recursed into.
            return false;
        }
        else if (this.checkAndProcessRealRelationship(theInstance, theNode, newId, qr, qrIndex)) {
            // A real relationship has had its child elements prepared, and the recursion lets each
            // related element perform its own operation.
            return true;
        }
        else {
        	//il nodo non è una relazione
        	//si presume che sia un campo e se  ne recupera il valore
            if (operation != null && (operation.equals("insert") || operation.equals("update"))) {
        		// Field values are collected only for insert and update. The element is still
        		// recursed into; one without an operation attribute or children comes back with
        		// -1.
        		String serenaAttributeValue = theNode.getText();
        		theInstance.addSerenaCustomisedValuesEntry(serenaAttribute, serenaAttributeValue );
        	}
        	return true;
        }        
        
    }

    // *************************************************************************
    // relazioni collassate in un unico valore dell'istanza
    // *************************************************************************
    protected boolean checkAndProcessCollapsedRelationship(
            SerenaBeanLogic theInstance, Element theNode) throws
            SerenaException {

        String serenaAttribute = theNode.getName();
        // The XML attribute name is translated into the instance's persistent attribute before the
        // relationship type is looked up.
        String persistentAttribute = PersistenceMapper.GetPersistenceAttributeFor(theInstance.getXmlClass(), serenaAttribute);
        String theRel = null;
        boolean retVal = false;
        
        try
        {
        	// Any failure in this lookup means "not a collapsed relationship", and the pre-step
        	// moves on to the next check.
        	theRel = theInstance.getSerenaRelationshipForAttribute(persistentAttribute);
        }
        catch (Exception aE)
        {
            return false;
        }
        
        if (theRel == null) {
        	retVal = false;
        }
        else if (theRel.equals("1-1-collapsed")) {
            // A 1-1 collapsed relationship stores one related element as a single value made of
            // its identifying fields.
            String theCollapsedValue = "";
            Element xmlDescription = theInstance.getXmlDescriptionElement(persistentAttribute);
            String attrSeparator = xmlDescription.element("instance_separator").getText();
            // The related element is found among the node's children by the class name given in
            // the attribute's description.
            Element relatedInstance = theNode.element(xmlDescription.element("class").getText());
            // An empty related element, or one marked for delete, clears the stored value instead
            // of building one.
            if (theInstance.xmlRepresentationIsEmpty(relatedInstance)
            || (relatedInstance.attributeValue("operation") != null && relatedInstance.attributeValue("operation").equals("delete"))) {
                // istanza vuota o cancellata: il valore diventa nullo
                theInstance.addValueNull(persistentAttribute);
            }
            else {

                List<Element> nameElements = xmlDescription.element("collapsed-instance").elements("name");
                //la singola istanza ha uno o più attributi
                //che identificano univocamente il target della relazione
                for (Element thisAttribute :  nameElements)
                {
                	//valore vuoto se l'attributo manca
                	String thisAttrVal = null;
                	try
                	{
                		// A missing identifying field makes element() return null; the resulting
                		// NullPointerException is caught and the field contributes an empty
                		// string.
                		thisAttrVal = relatedInstance.element(thisAttribute.getText()).getText();
                	}
                	catch (NullPointerException aE)
                	{
                		thisAttrVal = "";
                	}
                    // Example: names CODE and NUM with separator "|" and values "A" and "7" build
                    // "A|7|", and the next step trims it to "A|7".
                    theCollapsedValue += thisAttrVal + attrSeparator;
                }
                // Drops the final character, which is the trailing single-character separator.
                theCollapsedValue = theCollapsedValue.substring(0,
                        theCollapsedValue.length() - 1);
                theInstance.addCustomisedValuesEntry(persistentAttribute, theCollapsedValue);
            }
            // True whether a value or a null was stored, so the pre-step does not recurse into the
            // node.
            retVal = true;
        }
        else if (theRel.equals("1-N-collapsed")) {
            // A 1-N collapsed relationship joins one named field from each related element, for
            // example "x,z" from three elements where the middle one is marked for delete and the
            // separator is ",".
            String theCollapsedValue = "";
            Element xmlDescription = theInstance.getXmlDescriptionElement(persistentAttribute);
            String attrSeparator = xmlDescription.element("instance_separator").getText();
            Element relatedInstance = null;
            // Only children whose name matches the described class are considered; each must have
            // the field named in collapsed-instance.
            Iterator<Element> itSrc = theNode.elementIterator(xmlDescription.element("class").getText());
            while (itSrc.hasNext()) {

                relatedInstance = itSrc.next();
                if (theInstance.xmlRepresentationIsEmpty(relatedInstance)
                 || (relatedInstance.attributeValue("operation") != null && relatedInstance.attributeValue("operation").equals("delete"))) {
                    // istanze vuote o cancellate non contribuiscono al valore
                }
                else {
                    theCollapsedValue += relatedInstance.elementText(
                    		xmlDescription.element("collapsed-instance").elementText("name")) + attrSeparator;
                }
            }
            // toglie il separatore finale
            if (theCollapsedValue.length() > 0) {
                theCollapsedValue = theCollapsedValue.substring(0,
                        theCollapsedValue.length() - 1);
            }
            theInstance.addCustomisedValuesEntry(persistentAttribute, theCollapsedValue);
            retVal = true;
        }
        else {
            // non di questo tipo non fa nulla
        	
        }

        return retVal;
    }

    // *************************************************************************
    // relazioni reali (N-1, 1-1, 1-N, M-N) verso altre classi persistenti
    // *************************************************************************
    protected boolean checkAndProcessRealRelationship(SerenaBeanLogic theInstance, Element theNode, int domainObjId,
              QueryResult qr, int qrIndex)  throws SerenaException, SQLException {

        Element theElement = null;
        Element xmlDomainSpec = null;
        // naviga le relazioni
        String serenaAttribute = theNode.getName();
        // Same lookup as for collapsed relationships, but the result selects among the real
        // relationship types.
        String persistentAttribute = PersistenceMapper.GetPersistenceAttributeFor(theInstance.getXmlClass(), serenaAttribute);
        String theRel = null;
        SerenaBeanLogic theCodomainInstance = null;
        boolean retVal = false;
        String codomainPersistenceClass = null;
        
       
        try
        {
        	// A lookup failure means the node is treated as a plain field by the pre-step.
        	theRel = theInstance.getSerenaRelationshipForAttribute(persistentAttribute);
        }
        catch (Exception aE)
        {
            return false;
        }

        if (theRel == null) {
            // elemento direttamente valorizzabile
        	retVal = false;
        }
        else if (theRel.equals("N-1")
                 || theRel.equals("1-1")) {
        	//Seleziona la prima istanza disponibile
        	String codomainClass = theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain");
        	codomainPersistenceClass = codomainClass;
        	theCodomainInstance = new SerenaBeanLogic(codomainPersistenceClass, currentSession);
        	theElement = theNode.element(theCodomainInstance.xmlClass);
            // Without such a child the node is not handled as a relationship, and the pre-step
            // treats it as a field.
            if (theElement == null) {
               return false;
            }
            // Every related element must declare its operation; a missing attribute aborts the
            // request.
            if (theElement.attribute("operation") == null) {
       		   throw new SerenaException("Nodo " + serenaAttribute +
                                            ": operation UPDATE/INSERT/DELETE OMESSO");
            }
            if (theElement.attribute("operation").getText().equals("insert")) {
            	//in caso di insert verifica che già esista e se si lascia
            	//settare l'old id
        		 if (  (theRel.equals("N-1"))
                	  || (theRel.equals("1-1"))) {
        			// If an equivalent codomain object already exists, its id is stored directly
        			// as the link value and the operation attribute is removed. The recursion then
        			// only walks the element's children instead of inserting a duplicate.
        			// Otherwise the element is inserted and the post-step stores its new id.
        			int newObjId = theCodomainInstance.existsPersistentInstance(theElement, (new Integer(domainObjId)).toString());
                    if (newObjId > -1) {
                        // forza il codominio
                        theElement.addAttribute("operation", null);
                        theInstance.addValuesEntry(persistentAttribute, newObjId);
                    }
        		 }
            }
            else {
            	//anziche inserire l'id si crea una condition
            	//sul codominio
            	Element condition = null;
            	try
            	{
            		// Appending an empty condition and then taking the first one reuses any
            		// condition already present. The child element was found above through the
            		// codomain's XML class name.
            		theElement.addElement("condition");
            	}
            	catch (Exception aD)
            	{
            	}
            	try{
            		condition = theElement.element("condition");
            	}
            	catch (NullPointerException aE)
            	{
            		String msg = "[Persistence] Operazione con istanza nulla (1-1)";
        			LogService.getInstance().error(msg);
        			throw new SerenaException(msg); 
            	}
            	
            	
            	// A null query result means the parent is being inserted rather than updated, so
            	// there is no row to read the foreign key from.
            	if (qr == null)
            	{
            		throw new SerenaException("[PersistenceSetter].checkAndProcessRealRelationship -> " +
            				"an update is trying trying to set a forign key on a null qr: probalble cause: INVALID UPDATE INTO INSERT");
            	}
            	// Reads this relationship's foreign-key column from the parent's current row. For
            	// example, a value of 12 with "to" equal to ID becomes the condition <ID>12</ID>
            	// on the related element.
            	Object thisValue =  qr.getCampo(qrIndex, persistentAttribute);
                //Recupero l' attributo che definisce il legame nel codominio
           		String theCodomainAttribute = theInstance.getItemDescriptionElement(persistentAttribute).elementText("to");
           		if (thisValue == null)
           		{
           			// A null foreign key becomes a condition on ID -1, so the related element's
           			// lookup filters on that instead of on a missing value.
           			condition = condition.addElement("ID");
           			condition.setText((new Integer(-1)).toString());
           		}
           		else
           		{
           			condition = condition.addElement(theCodomainAttribute);
           			condition.setText(thisValue.toString());
           			LogService.getInstance().debug("Adding condition " + serenaAttribute +"." + theCodomainAttribute + " = " + thisValue.toString());
                    	// The optional domain specifier adds a further condition element whose
                    	// name is its "field" attribute and whose text is its content.
                    	xmlDomainSpec = theInstance.getItemDescriptionElement(persistentAttribute).element("domain_specifier");
                        if ( xmlDomainSpec != null) {
                            condition = condition.addElement(xmlDomainSpec.attributeValue("field"));
                            condition.setText(xmlDomainSpec.getText());
	                    }
           		}
        	}
           	// Returned whenever the related element was present, so the pre-step recurses into it.
           	retVal = true;
        }
        else if (theRel.equals("1-N")) {
            // *****************************************************************
            // molti elementi verso un' altra instanza
            // *****************************************************************
            // ma la relazione è costituita
        	//dall'oggetto e di un dominio che gli
        	//attribuisce dei vincoli
        	retVal = false;
        	// retVal stays false when the node has no child of the codomain class, in which case
        	// the pre-step treats the node as a field.
        	String codomainXmlClass = theInstance.getXmlDescriptionElement(persistentAttribute).element("class").getText();
           	// "to" names the column in the codomain that points back to this instance.
           	String foreignKey = theInstance.getItemDescriptionElement(persistentAttribute).elementText("to");
        	//prendo tutti gli elementi
        	Iterator<Element>  it = theNode.elementIterator(codomainXmlClass);
            while (it.hasNext()) {
            	theElement = it.next();
                if (theElement.attribute("operation") == null) {
                   throw new SerenaException("Nodo " + serenaAttribute +
                                              ": operation UPDATE/INSERT/DELETE OMESSO");
                }
                // For an insert, an existing equivalent codomain object turns the element into an
                // update filtered on its ID. Any exception from the check is swallowed and leaves
                // the element as an insert.
                if (theElement.attribute("operation").getText().equals("insert")) {
                	try {
                    	//verifica se l'oggetto esiste, mettendolo nella condition
                    	theCodomainInstance = new SerenaBeanLogic(codomainXmlClass, currentSession);
                        int newObjId = theCodomainInstance.existsPersistentInstance(theElement, (new Integer(domainObjId)).toString());
                        if (newObjId > -1) {
                            // forza l'update
                            theElement.addAttribute("operation", "update");
                            //NB: ricorda che la newObjId è di tipo int
                            Element cond = null;
                            if (theElement.element("condition") != null) {
                            	cond = theElement.element("condition");
                            } else {
                            	cond = theElement.addElement("condition");
                            }
                            cond = cond.addElement("ID"); 
                            cond.setText((new Integer(newObjId)).toString());       	
                        }
                    } catch (Exception aE) {} 
                	
                	//inserisci il foreignKey se è un insert
            		retVal= true;
            		// Both real inserts and forced updates get the back-reference. For example,
            		// with domainObjId 42 and foreign key PARENT_ID, the element gains
            		// <PARENT_ID>42</PARENT_ID>.
            		Element fkElement = theElement.addElement(foreignKey);
            		fkElement.setText((new Integer(domainObjId)).toString());
            		 // When the relationship has a domain specifier, its field and value are
            		 // written next to the foreign key.
            		 xmlDomainSpec = theInstance.getItemDescriptionElement(persistentAttribute).element("domain_specifier");
                     if ( xmlDomainSpec != null) {
                    	fkElement = theElement.addElement(xmlDomainSpec.attributeValue("field"));
 	            		fkElement.setText(xmlDomainSpec.getText());
 	            	}
                }
                else {
                	//se non è una insert allora crea la condizione
                	//che costituisce il vincolo
                	retVal= true;
                	try {
                		// Appending and then taking the first <condition> reuses any condition
                		// already present.
                		theElement.addElement("condition");
                	}
                	catch  (Exception aE) {}
                	Element condition = null;
                	try{
                		condition = theElement.element("condition");
                	}
                	catch (NullPointerException aE) {
                		String msg = "[Persistence] Operazione con istanza nulla (1-N)";
            			LogService.getInstance().error(msg);
            			throw new SerenaException(msg); 
                	}
                	
                	// For updates and deletes, the value that links the two sides is read from the
                	// parent's current row through the "from" column.
                	Object thisValue =  qr.getCampo(qrIndex, theInstance.getItemDescriptionElement(persistentAttribute).elementText("from"));
                    String theCodomainAttribute = theInstance.getItemDescriptionElement(persistentAttribute).elementText("to");
                    Element theNewCondition = null;
                    if (thisValue == null) {
            			// A null link value filters on ID -1 instead of on a missing value.
            			theNewCondition = condition.addElement("ID");
            			theNewCondition.setText((new Integer(-1)).toString());
                	} else {
	                    theNewCondition = condition.addElement(theCodomainAttribute);
	                    theNewCondition.setText(thisValue.toString());
	                    LogService.getInstance().debug("Adding condition " + serenaAttribute +"." + theCodomainAttribute + " = " + thisValue.toString());
	                	xmlDomainSpec = theInstance.getItemDescriptionElement(persistentAttribute).element("domain_specifier"); 
	                	 if ( xmlDomainSpec != null) {
	                		// Here the domain specifier condition is added beside the link
	                		// condition inside <condition>.
	                		theNewCondition = condition.addElement(xmlDomainSpec.attributeValue("field"));
	                		theNewCondition.setText(xmlDomainSpec.getText());
		            	}
	                    // se cancella: fai un check sull' integrita' referenziale
	                    if (theElement.attribute("operation").getText().equals("delete")) {
	                        // When the codomain class lacks referential integrity for this node,
	                        // the delete becomes an update that blanks the back-reference, leaving
	                        // the related object in place.
	                        if (!((new SerenaBeanLogic(codomainXmlClass)).hasReferentialIntegrity(theNode))) {
	                      		theElement.addAttribute("operation","update");
	                      		Element linkResetter = theElement.addElement(theCodomainAttribute) ;
	                      		linkResetter.setText("");
	                        }
	                    }
                	}
                }
            }
        	
        }
        else if (theRel.equals("M-N")) {
            // *****************************************************************
            // molti elementi verso un altro molti elementi
            // *****************************************************************
            // ma la relazione è costituita
        	//dall'oggetto e di un dominio che gli
        	//attribuisce dei vincoli
        	retVal = true;
        	// mapping names the link table; domain_to and codomain_from are its columns for the
        	// two ids, and codomain_to is the codomain's own key column.
        	String codomainXmlClass = theInstance.getXmlDescriptionElement(persistentAttribute).elementText("class");
        	codomainPersistenceClass = theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain");
           	String relDataSource = theInstance.getItemDescriptionElement(persistentAttribute).elementText("mapping");
           	String dominio = theInstance.getItemDescriptionElement(persistentAttribute).elementText("domain_to");
           	String codominio = theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain_from");
           	//ausiliari nel caso di update di un codominio collegato ad n di un dominio
           	String codominio_to = theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain_to");
           	String mapping =  theInstance.getItemDescriptionElement(persistentAttribute).elementText("mapping");
           	//contatore per contare quanti sono stati inseriti per
           	//non collidere sull' idReference
           	int objInserted = 0;
        	//prendo tutti gli elementi
        	Iterator<Element>  it = theNode.elementIterator(codomainXmlClass);
            while (it.hasNext()) {
            	theElement = it.next();
            	theCodomainInstance = new SerenaBeanLogic(codomainPersistenceClass, currentSession);
            	// Each codomain child is expected to carry an operation attribute.
            	if (theElement.attributeValue("operation").equals("update") || theElement.attributeValue("operation").equals("delete")) {
            		try {
            			theElement.addElement("condition");
            		} catch (Exception e) {}
                	Element condition = null;
                	try{
                		condition = theElement.element("condition");
                	}
                	catch (NullPointerException aE) {
                		String msg = "[Persistence] Operazione con istanza nulla (M-N)";
            			LogService.getInstance().error(msg);
            			throw new SerenaException(msg); 
                	}
                	
            		Element theNewCondition = null;
            		
            		SerenaBeanLogic codomainInstances = new SerenaBeanLogic(codomainPersistenceClass, currentSession);
            		// The filter fragment selects the codomain rows linked to this object, e.g.
            		// for domain id 7: "1 AND <codomain_to> IN ( SELECT <codomain_from> FROM
            		// <mapping> WHERE <domain_to>=7 )".
            		codomainInstances.addNeutralFilterEntry("1", ("1 AND " + codominio_to + " " + CostantiArchitettura.IN 
            																			+ "( " + "SELECT" + " " + codominio + " " + 
            																					 "FROM" + " " + mapping + " " + "WHERE" + " " + dominio + "=" + domainObjId + " )"));
            		codomainInstances.loadByQuery();
                   
            		QueryResult qR = codomainInstances.getQueryResult();
            		String codomainObjId = null;
                    // Every linked codomain row adds a condition on its key, and for a delete the
                    // matching link row is removed from the mapping table as well.
                    for (int j=0; j<qR.numeroRighe(); j++) {
                    	theNewCondition = condition.addElement(codominio_to);
						codomainObjId = qR.getCampo(j, codominio_to).toString();
                    	theNewCondition.setText(codomainObjId);
                        // se cancella rimuove anche la relazione
                        if (theElement.attributeValue("operation").equals("delete")) {
                        	Query q = new Query(currentSession, relDataSource);
    						q.addParameter(dominio, domainObjId);
    						q.addParameter(codominio, codomainObjId);
    						q.executeDelete();
                        }
                     }
                    // If the codomain lacks referential integrity for this node, removing the
                    // operation keeps the related objects and deletes only their links.
                    if (theElement.attributeValue("operation").equals("delete")) {
                        if (!(codomainInstances.hasReferentialIntegrity(theNode))) {
                      		theElement.addAttribute("operation", null);
                        }
                    }
            	} else if (theElement.attributeValue("operation").equals("insert")) {
            		//verifica che la relazione già esista o meno
                	//attraverso il suo dominio
                    int newObjId = theCodomainInstance.existsPersistentInstance(theElement, (new Integer(domainObjId)).toString());
                    if (newObjId > -1) {
                        // non forzare l' insert...
                    	theElement.addAttribute("operation",null);
                    	//...perché l'oggetto esiste già..
                    }
                    else {
                    	//...ma solo in questo caso
                    	newObjId = (new Integer(theCodomainInstance.setNewId() + objInserted++));
                    }
                    //ora tratta l'id
                	Query q = new Query(currentSession, relDataSource);
					// Inserts the link row (domain id, codomain id) into the mapping table.
					q.addValue(dominio, domainObjId);
					q.addValue(codominio, newObjId);
					try {
						q.executeInsert();
					}
					catch (Exception aRelExists)
					{
						// A failed link insert, for example for an already existing pair, is only
						// logged as a warning and does not stop the request.
						LogService.getInstance().warn("Relazione N-M gia' esistente: " + relDataSource +
								 " " + dominio + "=" + domainObjId + " - " + codominio + "=" + newObjId);
					}
                }
            	
            }
         }
        return retVal;

    }
    
    protected void operationPostRecursiveStep(String operation, SerenaBeanLogic peristentInstance, String serenaAttribute,
            int updatedObjId) throws SerenaException
   {
       // Containers have no operation and no instance, so nothing is done for them.
       if (operation != null) {
	           // da tabella di descrizione ricava i simboli del path
	           String persistentAttribute = PersistenceMapper.GetPersistenceAttributeFor(peristentInstance.getXmlClass(), serenaAttribute);
	           // Only link-like fields (N-1 and 1-1 links, their preloaded variants, image,
	           // attachment, video, audio) take their value from the child's id.
	           switch (peristentInstance.getBeanDescription().getTipo(persistentAttribute)) {
	           case ConstantsEntityBean.CAMPO_LINKN_1 :
	           case ConstantsEntityBean.CAMPO_LINK1_1 :
	           case ConstantsEntityBean.CAMPO_IMMAGINE :
	           case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO :
	           case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO :
	           case ConstantsEntityBean.CAMPO_ATTACHMENT :
	           case ConstantsEntityBean.CAMPO_VIDEO :
	           case ConstantsEntityBean.CAMPO_AUDIO :
	              if (operation.equals("insert")
	                  || operation.equals("update")) {
	                 // An id of -1 means the child produced no object, so the current value is
	                 // left untouched.
	                 if (updatedObjId > -1) {
	                    peristentInstance.addValuesEntry(persistentAttribute, updatedObjId);
                    }
	              }
	              else if (operation.equals("delete")) {
	                  // Under a delete the link field is cleared.
	                  peristentInstance.addValueNull(persistentAttribute);
	              }
	              break;
	           default :
	              break;
	           }
       }
   }

    // *************************************************************************
    // Transact :end
    // *************************************************************************
    protected int operationFinalStep(String operation, SerenaBeanLogic peristentInstance, int serenaId) throws
            SerenaException, SQLException {

        // Returns -1 for delete or a null operation, which perform no final write here.
        int res = -1;
        if (operation != null) {
           if (operation.equals("insert")) {

              peristentInstance.setXmlSystem(this.xmlSystem);
              // The insert writes the collected values and returns the id of the new row.
              res = peristentInstance.insertFromValuesAndReturnId();

           }
           else if (operation.equals("update")) {

        	  peristentInstance.setXmlSystem(this.xmlSystem);
              peristentInstance.updateFromQuery();

              // An update keeps the object's existing id as its result.
              res = serenaId;
           }
        }

        return res;
    }

    // *************************************************************************
    // propaga l'operazione insert agli elementi mappati della discendenza
    // *************************************************************************
    protected void addInsertOperationToSubTree(Element currentElement, boolean fromNowOn) throws SerenaException {
    	// Only mapped elements get or stop the insert flag; unmapped ones such as fields,
    	// <condition> or wrapper elements pass it through unchanged.
    	if (PersistenceMapper.GetPersistenceClassFor(currentElement.getName()) != null) {
            String attrVal = currentElement.attributeValue("operation");
            if (attrVal != null) {
                // An explicit update or delete cuts propagation for the whole subtree below it,
                // because the method returns before visiting its children.
                if (!(attrVal.equals("insert"))) {
                    return;
                }
                else if (attrVal.equals("insert")) {
                    fromNowOn = true;
                }
            }
            else if (fromNowOn) {
                // A mapped element with no operation below an insert becomes an insert too.
                currentElement.addAttribute("operation", "insert");
            }
        }


        // Children of unmapped elements are visited as well. For example, in <ORDER
        // operation="insert"><lines><LINE>, the mapped LINE receives insert even though the
        // unmapped lines element does not.
        int size = currentElement.nodeCount();
        for (int i = 0; i < size; i++) {
            Node siblingNode = currentElement.node(i);
            if (siblingNode instanceof Element) {
                addInsertOperationToSubTree((Element) siblingNode, fromNowOn);
            }
        }
    }
}
