package eu.lordedor.serena.persistence;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.sql.Query;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * PersistenceSynchronizer is an object able to process a synchronization message
 * and to issue INSERT, UPDATE, DELETE needed to perform synchronization and returning the new ID
 * of the insert operation performed
*/
public class PersistenceSynchronizer extends PersistenceHandler {

  private static final long serialVersionUID = 1L;
  protected PersistenceMapper myPersistenceMapper=null;

public PersistenceSynchronizer( PersistenceMapper aPersistenceMapper ) {
  newIdRegister=new Hashtable<>();
  myPersistenceMapper=aPersistenceMapper;
}

  protected String myErrorCode() {
    return "04";
  }


  protected String myCommand() {
    return "synch";
  }


  /**
   * Synchronize and
   *    @return an Element containing the result (true/false) and the error message if any
   */
public Element synchronizeFromXml(Element serenaRoot) {
  Element ret=null;
  SerenaBeanLogic finaliser=null;

  try {
    setSessionId(serenaRoot);
    // The finaliser is built after setSessionId, so it shares currentSession with every instance
    // created during the recursion.
    finaliser=new SerenaBeanLogic(currentSession);
//let's synchronise starting from the root
    synchriniseFromXmlAndReturnId(serenaRoot);
    // The commit runs once, after the whole tree is processed. An exception anywhere in the
    // recursion skips it and reaches a rollback below, so a message is applied in full or not at
    // all.
    if (!finaliser.commit()) throw new SerenaException("Errore nel commit finale!!!!");
    ret=buildResult(true,"","");
  }
  catch (SQLException aE) {
    // finaliser is still null when setSessionId itself threw; then there is nothing to roll back.
    // This branch also passes the SQL error code into the result.
    if (finaliser!=null) finaliser.rollback(aE);
    ret=buildResult( false,aE.toString(),aE.getErrorCode(),PersistenceSynchronizer.class.getName());
  }
  catch (Exception aE) {
    if (finaliser!=null) finaliser.rollback(aE);
    ret=buildResult( false,aE.toString(),PersistenceSynchronizer.class.getName());
  }

  return ret;
}

/**
 * main function, looping in each tree node, calling atomic functions and returning the new object ID when provided
 */
  protected int synchriniseFromXmlAndReturnId( Element currentElement) throws SerenaException, SQLException {
    LogService.getInstance().debug("node: "+currentElement.getName()+" - value: "+currentElement.getText());

    String peristentClass=null;
    String peristentId=null;
    String serenaId=null;
    SerenaBeanLogic peristentInstance=null;
    int newObjectId=-1;  //will take the value of the new object id from the son's execution


//let's see which persistence class corresponds to the Serena Class this Element represents
    String operation=currentElement.attributeValue("operation");
    // An element without an "operation" attribute creates no instance. It is only traversed, and
    // its return value is the id left by the last recursed child.
    if (operation!=null) {
      peristentClass=PersistenceMapper.GetPersistenceClassFor(currentElement.getName());

//let's now map the serena object in a persistence instance
      if (peristentClass==null) throw new SerenaException("Impossibile mappare classe serena "+currentElement.getName());
      serenaId=currentElement.elementText("id");
      if (serenaId==null) throw new SerenaException("Id serena non trovato per "+peristentClass+" per operation "+operation);
      peristentInstance=new SerenaBeanLogic(peristentClass,currentSession);

//and take the Id of that instance if needed
      if (operation.equals("insert")) {
        // An empty insert writes nothing. Its serena id is mapped to "undefined" so that later
        // update or delete elements on it are handled below. It returns -1 without visiting
        // children.
        if (peristentInstance.xmlRepresentationIsEmpty(currentElement)) {
          setInstanceSerenaIdToMapperAsUndefined(currentElement);
          return newObjectId;
        }
      	// The id is reserved before the children run, so 1-N and M-N children can be given it as
      	// peristentId for their foreign keys.
      	peristentId=new Integer(getNewIdForInstance(peristentInstance)).toString();
      }
      else {
      	peristentId=myPersistenceMapper.GetPersistenceIdFor(serenaId);
        if (peristentId==null) throw new SerenaException("Impossibile mappare id serena "+serenaId+" di "+peristentClass+" per operation "+operation);
        // "undefined" marks an instance whose insert was skipped. An update becomes an insert with
        // a fresh id. Any other operation returns -1, and its children are never visited.
        if (peristentId.equals("undefined")) {
//an instance never inserted: an update turns into an insert, anything else is skipped
          if (operation.equals("update")) {
            operation="insert";
            peristentId=new Integer(getNewIdForInstance(peristentInstance)).toString();
          }
          else return -1;
        }
        else {
        	// The ID filter limits the later update or delete to the mapped row.
        	peristentInstance.addFilterEntry("ID",peristentId);
        }
      }
    }
//loop in all subnodes
    int size=currentElement.nodeCount();
    // node(i) also yields text and comment nodes, which are skipped.
    for (int i=0;i<size;i++) {
      Node siblingNode=currentElement.node(i);
//get a Node from the iteration
      if (!(siblingNode instanceof Element))
        continue;
      // Children answered with false, such as conditions and collapsed relationships, are fully
      // handled by the parent and are not recursed into.
      if (operationAttributeStep(operation,peristentInstance,(Element)siblingNode,peristentId)) {
//Go on recursively
        newObjectId=synchriniseFromXmlAndReturnId((Element)siblingNode);
        operationPostRecursiveStep(operation,peristentInstance,siblingNode.getName(),newObjectId);
      }
    }

    // The final step runs after all children, so the relationship ids set by
    // operationPostRecursiveStep are part of the insert or update.
    if (peristentInstance!=null) return operationFinalStep(operation,peristentInstance,serenaId);
    else return newObjectId;
}

/**
 * checks whether the node is an attribute or not for to-one relationships also managing "realRelationships".
 * If the node matches an attribute, then that attribute is added to the operationInstance,
 * else instead manage the codomain's object (if already present it retrieves the ID) and put it as a relationship (1-1, N-1) attribute
 * Notice some code is duplicated w.r.t. checkAndProcessCollapsedRelationship, but not easy to be modified due to the different setfield
 * tipology related to data values in SerenaBeanLogic
 * @param operation the update/insert/delete current operation linked to the antecedent node
 * @param theInstance the instance in context
 * @param theNode current node
 * @return true when is a normal attribute or when a real_relationship is managed, false when collapsed relationships or wrong kind of relationships
 * @throws SerenaException
 */
protected boolean operationAttributeStep( String operation, SerenaBeanLogic theInstance, Element theNode,String peristentId) throws SerenaException, SQLException  {
//useless in any case for subclasses
  if (theInstance==null) return true;
    
  // "condition" children are neither stored as attributes nor recursed into.
  if (theNode.getName().equals("condition")) return false;
  // Order matters: collapsed relationships are tested first, then real ones, and anything else is
  // a plain attribute.
  if (checkAndProcessCollapsedRelationship(theInstance,theNode)) return false;
  else if (checkAndProcessRealRelationship(theInstance,theNode,peristentId)) return true;
  else {  //normal case
    // Plain attribute values are recorded only for insert and update; delete ignores them.
    if (operation!=null) {
      if (operation.equals("insert")||operation.equals("update")) {
      String serenaAttribute=theNode.getName();
      String  serenaAttributeValue=theNode.getText();
      theInstance.addSerenaCustomisedValuesEntry(serenaAttribute,serenaAttributeValue);
      }
    }
    return true;
  }
}

/**
 * Checks if we are dealing with a collapsed relationship and, if we are, it updates the proper field in the calling instance
 * @param theInstance the calling instance
 * @param theNode the node to be checked
 * @return true if relationship was managed
 * @throws SerenaException
 */
protected boolean checkAndProcessCollapsedRelationship( SerenaBeanLogic theInstance, Element theNode) throws SerenaException {
  String serenaAttribute=theNode.getName();
  String  persistentAttribute=PersistenceMapper.GetPersistenceAttributeFor(theInstance.getXmlClass(),serenaAttribute);
  String theRel=null;
  boolean retVal=false;
  try {
    // A lookup failure counts as "not a relationship", so the caller falls through to the next
    // kind of check.
    theRel=theInstance.getSerenaRelationshipForAttribute(persistentAttribute);
  }
  catch (Exception e) {
    return false;
  }
  if (theRel==null) {
    retVal=false;
  }
  else if (theRel.equals("1-1-collapsed")) {
    String theCollapsedValue="";
    Element xmlDescription=theInstance.getXmlDescriptionElement(persistentAttribute);
    String attrSeparator=xmlDescription.element("instance_separator").getText();
    Element relatedInstance=theNode.element(xmlDescription.element("class").getText());
//let's keep consistency with standard synchThrough: when empty instances or instance with a not match with a collapsed field, let it go
    if (!theInstance.xmlRepresentationIsEmpty(relatedInstance)&&
        !(relatedInstance.attributeValue("operation")!=null &&
          relatedInstance.attributeValue("operation").equals("delete"))) {
      // The listed fields are joined with the separator. For fields a and b with values "x" and
      // "y" and separator ";", the result is "x;y;", trimmed to "x;y".
      Iterator it=xmlDescription.element("collapsed-instance").elementIterator("name");
      while (it.hasNext()) {
        Element thisAttribute=(Element)it.next();
        String thisAttrVal=relatedInstance.element(thisAttribute.getText()).getText();
        theCollapsedValue=theCollapsedValue+thisAttrVal+attrSeparator;
      }
//I subtract the last separator
      theCollapsedValue=theCollapsedValue.substring(0,theCollapsedValue.length()-1);
      // An empty or delete-marked related instance takes the branch below, so the column becomes
      // NULL instead.
      theInstance.addCustomisedValuesEntry(persistentAttribute,theCollapsedValue);
    }
    else {
//this field is set as NULL, because there isn't any real instance associated to it
      theInstance.addValueNull(persistentAttribute);
    }
    retVal=true;
  }
  else if (theRel.equals("1-N-collapsed")) {
    String theCollapsedValue="";
    Element xmlDescription=theInstance.getXmlDescriptionElement(persistentAttribute);
    String attrSeparator=xmlDescription.element("instance_separator").getText();
    for (Iterator it=theNode.elementIterator(xmlDescription.element("class").getText());it.hasNext();) {
      Element relatedInstance=(Element)it.next();
      // Related instances that are empty or marked delete are left out of the joined value. Only
      // the one named field is taken from each instance.
      if (!theInstance.xmlRepresentationIsEmpty(relatedInstance)&&
             (relatedInstance.attributeValue("operation")==null ||
              !relatedInstance.attributeValue("operation").equals("delete")))
        theCollapsedValue=theCollapsedValue+
            relatedInstance.elementText(xmlDescription.element("collapsed-instance").elementText("name"))+attrSeparator;
    }

//I subtract the last separator
    if (theCollapsedValue.length()>0)
      theCollapsedValue=theCollapsedValue.substring(0,theCollapsedValue.length()-1);

    // With no instance left, an empty string is stored rather than NULL, unlike the 1-1 case.
    theInstance.addCustomisedValuesEntry(persistentAttribute,theCollapsedValue);
    retVal=true;
  }
  else {
    retVal=false;
  }
  return retVal;
}

/**
 * checks whether the relationship is real or not and, where real, it manages it
 * @param theInstance the instance in context
 * @param theNode the node to be checked
 * @return true if relationship was managed
 * @throws SerenaException
 */
protected boolean checkAndProcessRealRelationship( SerenaBeanLogic theInstance,  Element theNode , String persistentId) throws SerenaException, SQLException {
  Element theElement=null;
  Element xmlDomainSpec=null;
  String serenaAttribute=theNode.getName();
  String  persistentAttribute=PersistenceMapper.GetPersistenceAttributeFor(theInstance.getXmlClass(),serenaAttribute);
  String theRel=null;
  boolean retVal=false;
  try {
    theRel=theInstance.getSerenaRelationshipForAttribute(persistentAttribute);
  }
  catch (Exception e) {
    return false;
  }
  if (theRel==null) {
    retVal=false;
  }
else if (theRel.equals("1-1")) {
//nothing to do here: the related id is set after the recursive step
    retVal=true;
  }
else if (theRel.equals("N-1")) {
//let's find if the object associated exists or not
    String codomainPersistenceClass=theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain");
    SerenaBeanLogic theCodomainInstance=new SerenaBeanLogic(codomainPersistenceClass,currentSession);
    theElement=theNode.element(theCodomainInstance.xmlClass);
    if (theElement!=null) {
      // existsPersistentInstance yields an id greater than -1 when a matching row already exists.
      int newObjId=theCodomainInstance.existsPersistentInstance(theElement,null);
 
//if the related object exists reference it only if it will be inserted, delete associated object where not already exists and is deleting
//where the related object doesn't exist and is deleting, nothing to do
      if (newObjId>-1 && theElement.attribute("operation")!=null) {
        if (theElement.attribute("operation").getText().equals("insert")) {
          // Clearing the operation turns the child's recursion into a plain traversal, so the
          // existing row is referenced and not inserted again.
          theElement.addAttribute("operation",null);
          theInstance.addValuesEntry(persistentAttribute,newObjId);

          try {
            // The child's serena id is mapped to the existing row so that later references to it
            // resolve.
            myPersistenceMapper.SetPersistenceIdFor(theElement.elementText("id"),new Integer(newObjId).toString());
          }
          catch (Exception cannotMap) {
            // A mapping failure is only logged; the foreign key is already set on this instance.
            LogService.getInstance().warn("!!!!ATTENZIONE errore trappato nel mapping ID di rel N-1 con codominio esistente!!!! "+codomainPersistenceClass+": "+cannotMap.toString());
          }
        }
        else if (theElement.attribute("operation").getText().equals("delete"))
          theInstance.addValueNull(persistentAttribute);
      }
    }
    retVal=true;
  }
else if (theRel.equals("1-N")) {
    retVal=true;
    String codomainXmlClass=theInstance.getXmlDescriptionElement(persistentAttribute).element("class").getText();
    String foreignKey=theInstance.getItemDescriptionElement(persistentAttribute).elementText("to");
    for (Iterator it=theNode.elementIterator(codomainXmlClass);it.hasNext();) {
      theElement=(Element)it.next();
      if (theElement.attribute("operation")!=null) {
        // The XML is changed in place. Each child with an operation gets an element named after
        // the foreign key, holding this instance's persistent id, which its own recursion then
        // writes.
        theElement.addElement(foreignKey).setText(persistentId);
//if needed, set the domainFor value for referred instance of the (N side)
        xmlDomainSpec=theInstance.getItemDescriptionElement(persistentAttribute).element("domain_specifier");
        if (xmlDomainSpec!=null) {
          // The domain specifier field gets the specifier text on insert or update and an empty
          // value on delete.
          Element fkElement=theElement.addElement(xmlDomainSpec.attributeValue("field"));
          if (theElement.attribute("operation").getText().equals("insert")||theElement.attribute("operation").getText().equals("update"))
//the related object will be inserted/updated then I reference it
            fkElement.setText(xmlDomainSpec.getText());
          else if (theElement.attribute("operation").getText().equals("delete"))
//the related object should be deleted then I'll delete the reference to current object instance, if I'm deleting it now
            fkElement.setText("");
        }
      }
    }
  }
//handles different cases for M-N relationships where code and domain objects both exist, the code exists and domain is inserted here, the opposite otherwise
//By this approach we have a commotion for inserts only when inserting both a domain instance and a codomain instance that in turn is already
//             referred by another domain instance. To avoid that situation I would insert one check more to verify if the relationships itself
//             already exists but I'm trying to not burden so much performances
//in case of deleting relationship but not the objects I should check it but don't know how to
else if (theRel.equals("M-N")) {
//same as 1-N
    retVal=true;
    String codomainXmlClass= theInstance.getXmlDescriptionElement(persistentAttribute).elementText("class");
    String codomainPersistenceClass=theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain");
    String relDataSource=theInstance.getItemDescriptionElement(persistentAttribute).elementText("mapping");
    String dominio=theInstance.getItemDescriptionElement(persistentAttribute).elementText("domain_to");
    String codominio=theInstance.getItemDescriptionElement(persistentAttribute).elementText("codomain_from");
    int objInserted=0;
    for (Iterator it=theNode.elementIterator(codomainXmlClass);it.hasNext();) {
      theElement=(Element)it.next();
      String serenaCodId=theElement.elementText("id");
      // This may be null when the codomain's serena id was never mapped.
      String persistenceCodId=myPersistenceMapper.GetPersistenceIdFor(serenaCodId);
      // Only the link row is deleted. Clearing the operation keeps the recursion from deleting the
      // codomain object itself.
      if ("delete".equals(theElement.attributeValue("operation"))) {
//remove only the relationship, the associated object is left untouched
        theElement.addAttribute("operation",null);

        Query q=new Query(currentSession,relDataSource);
        q.addParameter(dominio,persistentId);
        q.addParameter(codominio,persistenceCodId);
          q.executeDelete();
      }
      if ("insert".equals(theElement.attributeValue("operation"))) {
//let's find if the codomain object exists or not
        SerenaBeanLogic theCodomainInstance=new SerenaBeanLogic(codomainPersistenceClass,currentSession);
        int newObjId=theCodomainInstance.existsPersistentInstance(theElement,null);
        // A codomain that already exists is linked by its existing id, and its own insert is
        // suppressed.
        if (newObjId>-1)
//avoids code insertion on the codomain
          theElement.addAttribute("operation",null);
        else newObjId=new Integer(theCodomainInstance.setNewId()+(objInserted++));
        Query q=new Query(currentSession, relDataSource);
        q.addValue(dominio, persistentId);
        q.addValue(codominio, newObjId);
        try {
          // A failing link insert is taken to mean the link already exists. It is logged and not
          // rethrown, so the transaction goes on.
          q.executeInsert();
        }
        catch (Exception relExists) {
          LogService.getInstance().warn("Relazione N-M gi\u00ef\u00bf\u00bd esistente: "+relDataSource+" "+dominio+"="+persistentId+" - "+codominio+"="+newObjId);
        }
    }
  }
  }
  return retVal;
}

/**
 * involved in the recursive step of this recursive algorithm, it takes place just after the recursion inside synchriniseFromXmlAndReturnId:
 * for relationship fields (namely F) of the current instance it sets F to the id returned by the son's execution on insert/update,
 * or to NULL on delete.
 * @param operation the current operation
 * @param peristentInstance current caller instance
 * @param serenaAttribute attribute name (Serena format)
 * @param newObjId ID of Object to be associated to F
 */
protected void operationPostRecursiveStep( String operation, SerenaBeanLogic peristentInstance, String serenaAttribute, int newObjId) throws SerenaException  {
  if (operation!=null) {
    String  persistentAttribute=PersistenceMapper.GetPersistenceAttributeFor(peristentInstance.getXmlClass(),serenaAttribute);
    // Only type codes 7 and 13 are handled; any other attribute type is left untouched.
    switch (peristentInstance.getBeanDescription().getTipo(persistentAttribute)) {
//for 1-N relationships set the instance associated
    case ConstantsEntityBean.CAMPO_LINK1_1: //in a serena message I return only one relationship for the whole list
//and 1-1
    case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
      // A child result of -1 (a skipped or empty element, or a delete) leaves the field unchanged
      // on insert or update.
      if ((operation.equals("insert")||operation.equals("update"))&&newObjId>-1) {
        peristentInstance.addValuesEntry(persistentAttribute,newObjId);
      }
//when null
      else if (operation.equals("delete"))
        peristentInstance.addValueNull(persistentAttribute);
      break;
    }
  }
}

/**
 * involved in the conclusion step of this recursive algorithm, namely when all sons of a particular node has finished execution,
 * it issues the operation related the current node
 * @return the new object id when operation is an insert, the mapped id when it is an update, or -1 otherwise
 */
protected int operationFinalStep( String operation, SerenaBeanLogic peristentInstance, String serenaId) throws SerenaException, SQLException {
  int res=-1;
  if (operation!=null) {
    if (operation.equals("insert")) {
      // The mapping is recorded so that later elements carrying the same serena id resolve to the
      // new row.
      res=peristentInstance.insertFromValuesAndReturnId();
      if (serenaId!=null)
        myPersistenceMapper.SetPersistenceIdFor(serenaId,new Integer(res).toString()); 
    }
    else if (operation.equals("delete")) {
      // A delete always returns -1.
      peristentInstance.recursiveDeleteByQuery(null);
    }
    else if (operation.equals("update")) {
      peristentInstance.updateFromQuery();
      // The serena id was already resolved at the mapping check in synchriniseFromXmlAndReturnId,
      // so the mapped value is read back as the result.
      res=new Integer(myPersistenceMapper.GetPersistenceIdFor(serenaId)).intValue();
    }
  }
  return res;
}


/**
 * setInstanceSerenaIdToMapperAsUndefined is executed when in a synchronization message we find an empty entry (it could happen through
 * various situations).
 * It simply set the found serenaId to mapper as "undefined"
 * @param anInstance
 */
protected void setInstanceSerenaIdToMapperAsUndefined(Element anInstance) {
  // This "undefined" marker is what synchriniseFromXmlAndReturnId checks for on later update or
  // delete.
  myPersistenceMapper.SetPersistenceIdFor(anInstance.elementText("id"),"undefined");
}


}
