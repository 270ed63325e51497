/*
 * Maps entities described by an XML definition between database rows and dom4j XML trees, on top
 * of the inherited query and value handling. Reading starts at asXml(ObjectCondition,
 * ObjectFetchList, int, int), which wraps the rows already loaded into queryResult in a
 * serena/service/result envelope and hands them to the recursive asXml; that method writes one
 * element per row and per exported attribute, and for relationship attributes builds, filters and
 * loads a related SerenaBeanLogic and recurses one depth lower. Writing goes the other way:
 * addCustomisedValuesEntry and addCustomisedFilterEntry turn interface-format strings into typed
 * values by attribute type before handing them to the provider. Three fields carry shared state:
 * xmlClass (read from the definition by the constructors), xmlAuth (re-applied as conditions on
 * every loadByQuery) and xmlSystem (written as values before delete, update and insert).
 * recursiveDeleteByQuery removes dependent instances before its own rows.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.sql.Query;
import eu.lordedor.serena.persistence.utils.SimpleDes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Persistence object that can be persisted in a database.
 * Provides Xml representation of the entity.
 * 
 */
public class SerenaBeanLogic extends BeanLogic implements Cloneable {

	/**
	 * Class name of this entity in the XML model, read from the definition's xml/class element. It
	 * keys ObjectFetchList lookups and PersistenceMapper registrations. Inside the attribute loop
	 * of the recursive asXml, a local variable with the same name shadows it.
	 */
	protected String xmlClass=null;
	/**
	 * Element whose children addAuthConditions turns into conditions before each loadByQuery;
	 * asXml passes it on to every related instance it loads, so nested reads keep the same
	 * restrictions.
	 */
	protected Element xmlAuth=null;
	/**
	 * Element whose children are name/value pairs that addSystemValues writes before delete,
	 * update and insert; recursiveDeleteByQuery passes it on to the child instances it deletes.
	 */
	protected Element xmlSystem=null;
	
	/**
	 * Row cap per XML container, used when the DATA_CONTAINER_MAX_SIZE parameter cannot be read or
	 * parsed.
	 */
	protected static final int Default_data_container_max_size=100000;
		

	/**
	 * Copies the object with Object.clone, then gives the copy its own provider from
	 * dataProvider.clone(), so filters, targets and joins added to the copy stay off the original.
	 * The XML elements, description and session are shared references. asXml relies on this to
	 * start each related load from a fresh copy of a condition template. If cloning is refused,
	 * null is returned.
	 */
	@Override
	public SerenaBeanLogic clone() {
		SerenaBeanLogic theClonedInstance = null;

		try {
			theClonedInstance = (SerenaBeanLogic) super.clone();
			theClonedInstance.dataProvider = this.dataProvider.clone();
			theClonedInstance.xmlClass=this.xmlClass;
			theClonedInstance.xmlAuth=this.xmlAuth;
			theClonedInstance.xmlSystem=this.xmlSystem;
			theClonedInstance.myDescription=this.myDescription;
			theClonedInstance.session=this.session;
			theClonedInstance.isUsingAlternativeDataSource=this.isUsingAlternativeDataSource;
		} catch (CloneNotSupportedException e) {

		}
		return theClonedInstance;
	}

	/**
	 * Reads xml/class from the definition root after the superclass loads the description; a
	 * definition without an xml element makes element("xml") return null and the chained call
	 * throw.
	 */
	public SerenaBeanLogic(String entityName) throws SerenaException {
		super( entityName);

		//Initialise Xml base class
		xmlClass=this.getBeanDescription().getDefinition().getRootElement().element("xml").elementText("class");

	}
	
	/**
	 * Same as the name-only constructor, but also keeps xmlCondition as xmlAuth, so every later
	 * loadByQuery applies it.
	 */
	public SerenaBeanLogic(String entityName,Element xmlCondition) throws SerenaException {
		super( entityName);
		
		this.xmlAuth=xmlCondition;
		
		//Initialise Xml base class
		xmlClass=this.getBeanDescription().getDefinition().getRootElement().element("xml").elementText("class");

	}
	
	/**
	 * Session-bound variant; recursiveDeleteByQuery uses it so that dependent deletes share the
	 * caller's session.
	 */
	public SerenaBeanLogic(String entityName, Session forSession) throws SerenaException, SQLException {
		super(entityName,forSession);
		
		//Initialise Xml base class
		xmlClass=this.getBeanDescription().getDefinition().getRootElement().element("xml").elementText("class");

	}


	/**
	 * Does not read the definition's xml class, so xmlClass stays null here.
	 */
	public SerenaBeanLogic(Session forSession) throws SerenaException, SQLException {
		super(forSession);
		
	}
	
	public SerenaBeanLogic() throws SerenaException {

	}

	public String getXmlClass(){
		return xmlClass;
	}
	
	/**
	 * Returns the text of the relationship child of the attribute's XML mapping element. It
	 * returns null when the attribute has no XML mapping or the mapping has no relationship.
	 */
	public String getSerenaRelationshipForAttribute(String attribute){
		Object tmp=this.myDescription.getAttributeXmlMapping().get(attribute);
		if(tmp!=null)
			if((tmp=((Element)tmp).element("relationship"))!=null)
				return ((Element)tmp).getText();
		return null;
	}
	
	public Element getXmlDescriptionElement(String attribute){
		return (Element)this.myDescription.getAttributeXmlMapping().get(attribute);
	}
	
	public Element getItemDescriptionElement(String attribute){
		return (Element)this.myDescription.getAttributeItemMapping().get(attribute);
	}
	
	/**
	 * Registers xmlClass against the entity name. Then, for each typed attribute that has an XML
	 * mapping, it registers the XML name against the persistence name, so later PersistenceMapper
	 * lookups for this class (processTargetElement, addSystemValues,
	 * addSerenaCustomisedValuesEntry) can translate between the two.
	 */
	public void mapSerenaPersistence(){
		PersistenceMapper.SetPersistenceClassFor(xmlClass, this.getBeanDescription().getName());
		
		Enumeration e=this.getBeanDescription().getTipi().keys();
		while(e.hasMoreElements()){
			String anAttribute=(String)e.nextElement();
			
			Element xmlDescr=this.getXmlDescriptionElement(anAttribute);
			if(xmlDescr!=null)
				PersistenceMapper.SetPersistenceAttributeFor(xmlClass, xmlDescr.elementText("name"), anAttribute);
		}
	}
	
	/**
	 * Scans the fetch-list entries for xmlClass at this depth and returns the first whole entry
	 * containing "order-by" unchanged, ready for setOrderBy; it returns null when the list is
	 * missing or has no such entry.
	 */
	public String getOrderBy(ObjectFetchList objectsFetchList,int depth){
		String ret=null;
		List<String> al=objectsFetchList.get(xmlClass,depth);
		if(al!=null)
			for(String anElem:al)
				if(anElem.contains("order-by")){
					ret=anElem;
					break;
				}
		return ret;
	}
	
	/**
	 * Same scan as getOrderBy, looking for an entry containing "group-by".
	 */
	public String getGroupBy(ObjectFetchList objectsFetchList,int depth){
		String ret=null;
		List<String> al=objectsFetchList.get(xmlClass,depth);
		if(al!=null)
			for(String anElem:al)
				if(anElem.contains("group-by")){
					ret=anElem;
					break;
				}
		return ret;
	}
	
	/**
	 * True only when the fetch list for this class and depth has an entry that is exactly "?";
	 * asXml treats that marker as "output only listed attributes but keep recursing".
	 */
	public boolean hasTargetSpecified(ObjectFetchList objectsFetchList,int depth){
		List<String> al=objectsFetchList.get(xmlClass,depth);
		if((al!=null)&&(al.contains("?")))
			return true;
		else
			return false;
	}
	
	/**
	 * Builds the column list for the provider from the fetch list. For example, the entries
	 * ["title","order-by x"] give "title," from processTargetElement; the order-by entry is
	 * skipped; "ID," is appended; the trailing comma is trimmed, giving "title,ID". The result is
	 * "*" when the list is missing, contains "*", or yields no column.
	 */
	public String getTarget(ObjectFetchList objectsFetchList,int depth){
		String targetString="";
		List<String> al=objectsFetchList.get(xmlClass,depth);
		boolean hasID=false;
		if(al!=null)
			if(!al.contains("*")){
				for(String anElem:al){
			
					//---> processare l'elemento per portare il nome fisico
					if ((anElem.indexOf("group-by")==-1)
						&&(anElem.indexOf("order-by")==-1)
						&&(anElem.indexOf("?")==-1))
						targetString=processTargetElement(anElem,targetString);

					// The ID check uses the raw fetch-list entry, before any XML-to-persistence
					// name mapping.
					if(anElem.equals("ID"))
						hasID=true;
				}
				// Nothing mappable was requested, so all columns are selected rather than an empty
				// list.
				if (targetString.equals(""))
					return "*";
				else{
					// ID is always added so that each loaded row carries its key, which stubs and
					// nested lookups read.
					if(!hasID)
						targetString+="ID,";
					return this.getPersistenceAttributeList(xmlClass, targetString.substring(0,targetString.length()-1));
				}
			}else
				return "*";
		else
			return "*";
	
	}

	/**
	 * Maps one XML name to its persistence attribute and appends its column to the accumulated
	 * list by attribute type. Section, auth-link, XPath/query-defined links and N-M decodes add
	 * nothing. 1-N and M-N style links add the column named in their "from" element, if any. Every
	 * other type adds its own name. Names absent from the type table are dropped.
	 */
	private String processTargetElement(String anElem,String targetString){
		String res=targetString;
		anElem=PersistenceMapper.GetPersistenceAttributeFor(xmlClass, anElem);
		Hashtable typesHash=this.getBeanDescription().tipi;
		
		if (typesHash.containsKey(anElem)){
			// The type table may hold the type as text or as a number; going through toString and
			// Integer handles both.
			int theType=(new Integer(typesHash.get(anElem).toString())).intValue();
			switch (theType) {
				case ConstantsEntityBean.CAMPO_SEZIONE:
				case ConstantsEntityBean.CAMPO_LINK_AUTH:
				case ConstantsEntityBean.CAMPO_XPATH_DEF_LINK:
				case ConstantsEntityBean.CAMPO_QUERY_DEF_LINK:
				case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
					break;
				case ConstantsEntityBean.CAMPO_LINK1_N:
				case ConstantsEntityBean.CAMPO_LINKM_N:
				case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
				case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
				case ConstantsEntityBean.CAMPO_LINK1_N_MULTIDOMINIO:
					//referenced types contribute the column named in "from"
					String physicalName=((Element)this.getBeanDescription().attributeItemMapping.get(anElem)).elementText("from");
					if(physicalName!=null)
						res+=physicalName+",";
					break;
				default:
					res+=anElem+",";
					break;
				}
			}
		return res;
	}

	
	/**
	 * Splits on commas and joins again, trimming the final comma: "a,b" becomes "a,b," and then
	 * "a,b". An empty input splits to one empty piece and comes back as "".
	 */
	protected String getPersistenceAttributeList(String currentClass, String commaSeparatedList){
		String persistenceList="";
		String[] listArray=commaSeparatedList.split(",");
		for (int i=0;i<listArray.length;i++){
			persistenceList+=listArray[i]+",";
		}
		return persistenceList.substring(0,persistenceList.length()-1);
	}
	
	/**
	 * Writes a reference stub <theClass><ID>value</ID></theClass>; asXml uses it when a 1-1 or N-1
	 * link is not followed any further.
	 */
	protected void addEmptyInstance(Element currentXmlNode,String theClass,String theValue){
		
		String theAttribute="ID";
		
		Element classElement=currentXmlNode.addElement( theClass);
		Element attrElement=classElement.addElement(theAttribute);
		attrElement.setText(theValue);
		
	}
	
	/**
	 * Writes one ID stub per row of the result. getCampo must return a non-null ID for every row,
	 * since toString is called on it.
	 */
	protected void addEmptyInstances(Element currentXmlNode,String theClass, QueryResult aQueryResult) throws SerenaException{
		
		String theAttribute="ID";
		
		for(int i=0;i<aQueryResult.numeroRighe();i++){
			Element classElement=currentXmlNode.addElement( theClass);
			Element attrElement=classElement.addElement(theAttribute);
			attrElement.setText(aQueryResult.getCampo(i, theAttribute).toString());
		}
		
	}
	
    /**
     * Puts a warning element on the document root, naming the truncated class and the limit, and
     * marks the container with info=">" so consumers can tell its instance list was cut.
     */
    protected void addContainerSizeExceededToXml(Element xml,int max_size,String containerClass){
    	Element warning=xml.getDocument().getRootElement().addElement("warning");
    	warning.setText("Questo xml contiene un contenitore di "+containerClass+" con un numero di istanza superiore alle "+max_size+" che il sistema gestisce: le istanze eccedenti non sono state caricate...");
    	xml.addAttribute("info", ">");
    }
	
    /**
     * Result is always attached to <code>serena</code> node.
     * Event is always created as <code>get</code> service
     */
	public Element asXml(ObjectCondition objectsConditions, ObjectFetchList objectsFetchList, int resTreeDepth, int originalResultDimention) throws SerenaException, SQLException{
		// Builds the envelope serena/service[name=get]/result, with result text 1 and a dimension
		// attribute holding originalResultDimention. Instances are then appended under the service
		// element, as siblings of result, from this.queryResult, which must already have been
		// loaded. The serena element is returned, not the document.
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element serena=document.addElement("serena");
		Element root=serena.addElement("service");
		root.addAttribute("name", "get");
		Element result=root.addElement("result");
		result.setText("1");
		result.addAttribute("dimension", new Integer(originalResultDimention).toString());

		int xml_container_max_size=Default_data_container_max_size;
		try{
			// A missing or non-numeric parameter leaves the default in place, because every
			// exception is swallowed.
			xml_container_max_size=new Integer(PersistenceConfiguration.GetInstance().getParametro("DATA_CONTAINER_MAX_SIZE"));
		}catch(Exception e){}
		
		// The top level starts at depth 1 with recursionOn false, so output follows the fetch list
		// unless it says "*".
		this.asXml(this.queryResult, root, objectsConditions, objectsFetchList, false, 1, resTreeDepth, xml_container_max_size);
		
		return serena;
	}
	
	/**
	 * Decides whether a relationship is followed. With maxDepth -1 (unlimited), only attributes
	 * not marked virtual in their xml section are followed. Otherwise depth must be below
	 * maxDepth, and either the target holds "?" or the attribute is neither inverse nor virtual.
	 * Example: maxDepth 2 with a plain link gives true at depth 1 and false at depth 2, where 1-1
	 * links become ID stubs.
	 */
	protected boolean shouldRecursionGoOn(int depth, int maxDepth, Element thisBeanAttribute, List<String> myTarget){
		if( ((maxDepth==-1)&&
				(!hasVirtual(thisBeanAttribute.element("xml")))) ||
			((depth<maxDepth)&&
				(
				 myTarget.contains("?") ||
				 ((!hasInverse(thisBeanAttribute))
					&&
				  (!hasVirtual(thisBeanAttribute.element("xml")))
				 )
				)
			))
		
			return true;
		else
			return false;
	}
	
	/**
	 * Recursive worker. For each row, up to the container cap, it adds an instance element, then
	 * one element for each attribute that has an xml section and is either covered by recursionOn
	 * or named in the target. Relationship attributes load related rows and recurse at depth+1.
	 * Plain attributes get their formatted text. The given result is closed when all rows are
	 * done, and also when an SQL or Serena exception escapes.
	 */
	public void asXml(QueryResult aQueryResult, Element currentElement,ObjectCondition objectsConditions,ObjectFetchList objectsFetchList,boolean recursionOn,int depth,int maxDepth, int xml_container_max_size) throws SerenaException, SQLException{
		try{
		
			// Depth at which related classes look up their fetch list and condition templates.
			int childDepth=depth+1;
		
			Document beanDoc=this.myDescription.getDefinition();
			Element beanRoot=beanDoc.getRootElement();
			  
			SerenaBeanLogic aRelatedInstance=null;
			QueryResult aRelatedQueryResult=null;
			List<String> myTarget=objectsFetchList.get(xmlClass,depth);
			// A class with no fetch-list entry at this depth behaves as if "*" were listed.
			if(myTarget==null){
				myTarget=new ArrayList<String>();
				myTarget.add("*");
			}
			if(myTarget.contains("*"))
				recursionOn=true;
			// Checked after "*", so a list containing both ends up with recursionOn false.
			if(myTarget.contains("?"))
				recursionOn=false;
			// The bound lets i reach xml_container_max_size when there are more rows than that;
			// the check below then adds the warning and stops. With cap 100000 and 100001 rows,
			// rows 0 to 99999 are written. With exactly 100000 rows, no warning is added.
			for(int i=0;i<aQueryResult.numeroRighe()&&i<=xml_container_max_size;i++){
				
				String xmlMappedClass=beanRoot.element("xml").element("class").getText();
				
				String theActualClass= null;
				// When the mapped class is literally "class", the element name comes from the row,
				// in the column named by class_attribute, so one query can emit several
				// subclasses.
				if(xmlMappedClass.equals("class"))
					theActualClass=aQueryResult.getCampo(i, beanRoot.element("xml").element("class_attribute").getText()).toString();
				else
					theActualClass=xmlMappedClass;
				
				if(i==xml_container_max_size){
					addContainerSizeExceededToXml(currentElement,xml_container_max_size,xmlMappedClass);
					break;
				}
					
				Element thisInstance=currentElement.addElement(theActualClass);
			    
				List<Element> beanAttributes=beanRoot.element("attributes").elements();	
				
				for(Element thisBeanAttribute:beanAttributes){

					String thisBeanAttributeName=thisBeanAttribute.element("name").getText();
					Element xmlDef=thisBeanAttribute.element("xml");
					if(xmlDef!=null){//DEVE ESISTERE ALTRIMENTI NON E' ESPORTABILE
						// Non-null only for relationship attributes; holds the related XML class
						// name.
						String xmlClass=null;
						if(xmlDef.element("class")!=null){
							xmlClass=xmlDef.element("class").getText();
						}
						String anAttribute=xmlDef.element("name").getText();
					
						if (recursionOn||myTarget.contains(anAttribute)){
							// The attribute element is created before its kind is known, so
							// relationship branches that load nothing still leave an empty
							// element.
							Element aNewAttribute=thisInstance.addElement(anAttribute); //costruzione elemento attributo
							Object objValue=null;
							String thisValue=null;
							 
							int myBeanType = (new Integer(thisBeanAttribute.element("type").getText())).intValue();
							
							try{
								objValue=aQueryResult.getCampo(i, thisBeanAttributeName);
								//retry with the alias that follows " as "
								if(objValue==null){
									String asTag=" as ";
									int tmpIndex=thisBeanAttributeName.indexOf(asTag);
									if(tmpIndex>-1){
										// For a definition name such as "upper(title) as
										// title_up", the column is retried as "title_up".
										thisBeanAttributeName=thisBeanAttributeName.substring(tmpIndex+asTag.length(),thisBeanAttributeName.length());
										objValue=aQueryResult.getCampo(i, thisBeanAttributeName);
									}
								}
								// A null column becomes the empty string, which the relationship
								// branches read as "no link".
								thisValue="";
								 if( objValue!=null)
									 thisValue=customiseValueForXml(anAttribute,objValue);
							 }catch (Exception e){
								 // Any failure while reading or formatting closes the result and
								 // is reported as a SerenaException naming class.attribute.
								 aQueryResult.close();
								 throw new SerenaException("Errore generazione XML in "+xmlMappedClass+"."+anAttribute);
							 }
							 
						 
							if((xmlClass!=null) && (!xmlClass.equals(""))){ 
								// Condition template registered for the related class at the child
								// depth. It is cloned per attribute and row, so filters added for
								// one row never pile up on the shared template.
								SerenaBeanLogic relFilter=objectsConditions.get(xmlClass,childDepth);
								if(relFilter!=null)
									relFilter=relFilter.clone();
							 
								String xmlRelationship=xmlDef.element("relationship").getText();
								
								if (xmlRelationship.equals("1-1-collapsed")) {
									// Collapsed 1-1: the stored value holds all fields of one
									// related instance. The split uses String.split, so the
									// separator is a regular expression. With value "Rome;IT",
									// separator ";" and names city, country, the result is
									// <city>Rome</city><country>IT</country>. Names beyond the
									// pieces get empty elements.
									Element instance11 = aNewAttribute.addElement(xmlClass);
									String vals[]=(String[])null;
									if(thisValue!="")
										vals=thisValue.split(xmlDef.element("instance_separator").getText());
									
									int splittedStringCounter=0;
									Iterator itColl = xmlDef.element("collapsed-instance").elementIterator( "name" );
									while (itColl.hasNext()) {
										Element aCollAttr=(Element) itColl.next();
										Element instanceAttr=instance11.addElement(aCollAttr.getText());
										if(thisValue!="" && vals.length>splittedStringCounter)
											instanceAttr.setText(vals[splittedStringCounter++]);
									}
								}else if (xmlRelationship.equals("1-N-collapsed")) {
									// Collapsed 1-N: each piece becomes its own related element
									// holding one child named by the first collapsed-instance
									// name. An empty value still splits into one piece, giving one
									// empty child.
									String vals[]=thisValue.split(xmlDef.element("instance_separator").getText());
									for(int j=0;j<vals.length;j++){
										Element instance1N = aNewAttribute.addElement(xmlClass);
										Element instanceAttr=instance1N.addElement(xmlDef.element("collapsed-instance").element("name").getText());
										instanceAttr.setText(vals[j]);
									}
								} else if ((xmlRelationship.equals("1-1"))||(xmlRelationship.equals("N-1"))) { 
										
									// An empty value or "0" means no referenced instance, so
									// nothing is nested.
									if (thisValue!=null && !thisValue.equals("") && !thisValue.equals("0")){ 
										if (!shouldRecursionGoOn(depth, maxDepth, thisBeanAttribute, myTarget)){
											addEmptyInstance(aNewAttribute,xmlClass,thisValue);
										}else{
											if(relFilter!=null)
												aRelatedInstance=relFilter;
											else
												aRelatedInstance=new SerenaBeanLogic(thisBeanAttribute.element("codomain").getText());
											
											// For a self-reference while reading from an
											// alternative source, the related instance is pointed
											// at the same source, so it reads the same table as
											// the parent.
											if((myDescription.name.equals(aRelatedInstance.myDescription.name))&&(isUsingAlternativeDataSource()))
												aRelatedInstance.forceDataSource(this.dataProvider.getDataSource());
											
											
											// The related rows are those whose "to" column equals
											// this row's value. A domain_specifier adds a fixed
											// extra filter from its field attribute and text.
											aRelatedInstance.addRelationlFilterEntry( thisBeanAttribute.element("to").getText(),thisValue);
											Element xmlDomainSpec=thisBeanAttribute.element("domain_specifier");
											if(xmlDomainSpec!=null)
												aRelatedInstance.addFilterEntry(xmlDomainSpec.attributeValue("field"),xmlDomainSpec.getText());
											
											// The child's select list comes from the fetch list at
											// the child depth, and it inherits the same auth
											// conditions before loading.
											aRelatedInstance.dataProvider.setTarget(aRelatedInstance.getTarget(objectsFetchList, childDepth));
											aRelatedInstance.setXmlAuth(xmlAuth);
											aRelatedQueryResult=aRelatedInstance.loadByQuery();
											aRelatedInstance.asXml(aRelatedQueryResult, aNewAttribute,objectsConditions, objectsFetchList,true,depth+1,maxDepth,xml_container_max_size);
										}//end else
									}//status not null
								}else if ((xmlRelationship.equals("1-N"))) { 
									// 1-N reads the key from this row's "from" column, not from
									// the attribute's own value. Unlike 1-1, when recursion stops
									// no stub is written and the element stays empty.
									String domainValue=Objects.toString(aQueryResult.getCampo(i,thisBeanAttribute.element("from").getText()), null);
										if(domainValue!=null)
										{
											if(relFilter!=null)
												aRelatedInstance=relFilter;
											else
												aRelatedInstance=new SerenaBeanLogic(thisBeanAttribute.element("codomain").getText());
											
											if((myDescription.name.equals(aRelatedInstance.myDescription.name))&&(isUsingAlternativeDataSource()))
												aRelatedInstance.forceDataSource(this.dataProvider.getDataSource());
											
											if(shouldRecursionGoOn(depth, maxDepth, thisBeanAttribute, myTarget)){
												aRelatedInstance.addRelationlFilterEntry( thisBeanAttribute.element("to").getText(),domainValue);
												Element xmlDomainSpec=thisBeanAttribute.element("domain_specifier");
												if(xmlDomainSpec!=null)
													aRelatedInstance.addFilterEntry(xmlDomainSpec.attributeValue("field"),xmlDomainSpec.getText());
												
												// Order and grouping for the nested collection come
												// from the fetch-list entries of the related class
												// at the child depth.
												String order=aRelatedInstance.getOrderBy(objectsFetchList, childDepth);
												if(order!=null)
													aRelatedInstance.dataProvider.setOrderBy(order);
												
												String group=aRelatedInstance.getGroupBy(objectsFetchList, childDepth);
												if(group!=null)
													aRelatedInstance.dataProvider.setGroupBy(group);
												
												aRelatedInstance.dataProvider.setTarget(aRelatedInstance.getTarget(objectsFetchList, childDepth));
												aRelatedInstance.setXmlAuth(xmlAuth);
												aRelatedQueryResult=aRelatedInstance.loadByQuery();
		
												aRelatedInstance.asXml(aRelatedQueryResult, aNewAttribute,objectsConditions, objectsFetchList,true,depth+1,maxDepth, xml_container_max_size);
											}//end shouldRecursionGoOn
										}
								}else if((xmlRelationship.equals("M-N"))){
										 // M-N links go through the mapping table. domain_from is
										 // this row's key column, and the related rows are those
										 // that the mapping pairs with it.
										 String domain_from=thisBeanAttribute.element("domain_from").getText();
										 String domainValue=Objects.toString(aQueryResult.getCampo(i,domain_from), null);
										 if((domainValue!=null)&&(shouldRecursionGoOn(depth, maxDepth, thisBeanAttribute, myTarget))){
											 if(relFilter!=null)
													aRelatedInstance=relFilter;
											 else
												aRelatedInstance=new SerenaBeanLogic(thisBeanAttribute.element("codomain").getText());
											// Decoded N-M values live in a shared decode entity,
											// so rows are narrowed to the attribute's decode_class
											// through sd_class.
											if(myBeanType==ConstantsEntityBean.CAMPO_DECODIFICAN_M){
												String dedoceClass=thisBeanAttribute.element("decode_class").getText();
												aRelatedInstance.addFilterEntry("sd_class", dedoceClass);
											}
											String mapping=thisBeanAttribute.element("mapping").getText();
											String domain_to=thisBeanAttribute.element("domain_to").getText();
											String codomain_from=thisBeanAttribute.element("codomain_from").getText();
											String codomain_to=thisBeanAttribute.element("codomain_to").getText();
											
											// First attempt: join the mapping table on codomain_to
											// and codomain_from, and filter its domain_to column
											// by this row's key.
											aRelatedInstance.addInnerJoin(mapping, codomain_to, codomain_from);
											aRelatedInstance.addFilterEntry(domain_to,domainValue);
											
											String order=aRelatedInstance.getOrderBy(objectsFetchList, childDepth);			
											if(order!=null)
												aRelatedInstance.dataProvider.setOrderBy(order);
											String group=aRelatedInstance.getGroupBy(objectsFetchList, childDepth);			
											if(group!=null)
												aRelatedInstance.dataProvider.setGroupBy(group);
											aRelatedInstance.dataProvider.setTarget(aRelatedInstance.getTarget(objectsFetchList, childDepth));
											aRelatedInstance.setXmlAuth(xmlAuth);
											try{
												aRelatedQueryResult=aRelatedInstance.loadByQuery();
											}catch(Exception any){
												//the INNER JOIN failed: fall back to an IN subquery on the mapping table
												LogService.getInstance().debug("[SerenaBeanLogic]->asSql: ho provato ad ottimizzare una rel n-m con INNER JOIN ma non ha funzionato: torno alla EXISTS");
												// Fallback: drop the join and the domain_to filter,
												// and add a condition selecting rows whose
												// codomain_to is among the mapping's codomain_from
												// values for this key. The key is rendered through
												// asSqlLiteral, so numeric keys stay unquoted and
												// text is quoted.
												aRelatedInstance.revomeJoin();
												aRelatedInstance.removeFilterEntry(domain_to);
												aRelatedInstance.addNeutralFilterEntry("1", "1 AND "+
														codomain_to+" "+CostantiArchitettura.IN+"( "+
														"SELECT "+codomain_from+" "+
														"FROM "+mapping+" "+
														"WHERE "+domain_to+"="+asSqlLiteral(domainValue)+" "+
													    ")");
												
												aRelatedQueryResult=aRelatedInstance.loadByQuery();
											}
											aRelatedInstance.asXml(aRelatedQueryResult, aNewAttribute,objectsConditions, objectsFetchList,true,depth+1,maxDepth,xml_container_max_size );
										 }
								 }else if ((xmlRelationship.equals("1-1-dynamic-on-subclass"))) { 
												// Dynamic subclass link: always loaded by "to" equal
												// to the value, whatever the depth, with no
												// fetch-list target and no condition template. It is
												// nested only when exactly one row matches, and it
												// keeps the current recursionOn.
												aRelatedInstance=new SerenaBeanLogic(thisBeanAttribute.element("codomain").getText());
												aRelatedInstance.addRelationlFilterEntry( thisBeanAttribute.element("to").getText(),thisValue);
												aRelatedInstance.setXmlAuth(xmlAuth);
												aRelatedQueryResult=aRelatedInstance.loadByQuery();
												if(aRelatedQueryResult.numeroRighe()==1){
														 aRelatedInstance.asXml(aRelatedQueryResult, aNewAttribute,objectsConditions, objectsFetchList,recursionOn,depth+1,maxDepth,xml_container_max_size);
												}
									}
						}else if((xmlClass==null || xmlClass.equals(""))){//attributi
									// Plain attributes: passwords and encrypted strings are
									// decrypted with SimpleDes, 1-N decodes are replaced by their
									// DecodingSystem description for decode_class, and all other
									// types are written as formatted.
									switch (myBeanType) {
									case ConstantsEntityBean.CAMPO_PASSWORD:
									case ConstantsEntityBean.CAMPO_ENC_STRING:
										 aNewAttribute.setText(new SimpleDes().decypher(thisValue));
										 break;
									case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
	    					    			//in this case, id=code
	    					    			String dedoceClass=thisBeanAttribute.element("decode_class").getText();
	    					    			//for now parent is null
	    					    			aNewAttribute.setText(DecodingSystem.getInstance().getDescription(null,dedoceClass, thisValue));
	    					    			break;
	    					    		default:
	    					    			aNewAttribute.setText(thisValue);
									}//end switch
			    				}
							}//valOK
					}//end if(xmlDef!=null)
				}// end for attribute
				
			}//for file record end
			
			// Each level closes the result it was given, including nested ones loaded inside this
			// loop, once their recursive call returns.
			aQueryResult.close();
		}catch(SQLException s){aQueryResult.close();throw s;}
		catch(SerenaException s){aQueryResult.close();throw s;}
	}

	/**
	 * Loads the instance matched by the current filters (auth conditions included), then walks its
	 * item attributes. Only row 0 is read for link keys. Dependents whose link has referential
	 * integrity are removed first: 1-1 targets are deleted recursively, 1-N children are deleted
	 * one by one by ID, M-N mapping rows are deleted, and multi-domain 1-N does both. Last, its
	 * own rows are deleted. It returns -1 when nothing matched and 1 otherwise.
	 */
	public int recursiveDeleteByQuery(String logicalOrPhisycal) throws SerenaException, SQLException{
		this.loadByQuery();
		if(queryResult.numeroRighe()==0){
			LogService.getInstance().warn("Attenzione, la delete ricorsiva si aspettava un'istanza di "+getBeanDescription().name+" ma risulta vuota ....");
			return -1;
		}
		int attributeType;
		Element attributes=myDescription.getDefinition().getRootElement().element("attributes");
		SerenaBeanLogic relatedInstances=null;
		SerenaBeanLogic aRelatedInstance=null;
		Iterator it=attributes.elementIterator("item");
		while (it.hasNext()){
		    Element thisAttribute = (Element)it.next();
			
		    if(thisAttribute instanceof Element){
		    	
		    	try{
		    		// A missing or non-numeric type element stops the whole delete with a
		    		// SerenaException.
		    		attributeType=new Integer(thisAttribute.elementText("type"));
		    	}catch(Exception noType){throw new SerenaException("Manca la definizione del tipo per "+thisAttribute.getName());}
		    	
		    	switch (attributeType) {
				case ConstantsEntityBean.CAMPO_LINK1_1:
		    	case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
		    		// The referenced instance is found through this row's "from" column value
		    		// matched against the target's "to" column.
		    		Object thisValue=queryResult.getCampo(0, thisAttribute.elementText("from"));
		    		if(thisValue!=null)
		    			if(hasReferentialIntegrity(thisAttribute)){
		    				aRelatedInstance=new SerenaBeanLogic(thisAttribute.elementText("codomain"),this.session);
		    				aRelatedInstance.addRelationlFilterEntry(thisAttribute.elementText("to"),thisValue.toString());
		    				aRelatedInstance.setXmlSystem(this.getXmlSystem());
								Element xmlDomainSpec=thisAttribute.element("domain_specifier");
								if(xmlDomainSpec!=null)
									aRelatedInstance.addFilterEntry(xmlDomainSpec.attributeValue("field"),xmlDomainSpec.getText());
		    				aRelatedInstance.recursiveDeleteByQuery(logicalOrPhisycal);
		    			}
		    		break;
		    	case ConstantsEntityBean.CAMPO_LINK1_N:
		    	case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
		    		if(hasReferentialIntegrity(thisAttribute)){
		    			thisValue=queryResult.getCampo(0, thisAttribute.elementText("from"));
		    			// First loads all children through the link, then deletes each through a
		    			// fresh instance narrowed to its ID, so each recursive call sees exactly
		    			// one row 0.
		    			relatedInstances=new SerenaBeanLogic(thisAttribute.elementText("codomain"),this.session);
		    			relatedInstances.addRelationlFilterEntry(thisAttribute.elementText("to"),thisValue.toString());
	   	    				Element xmlDomainSpec=thisAttribute.element("domain_specifier");
							if(xmlDomainSpec!=null)
								relatedInstances.addFilterEntry(xmlDomainSpec.attributeValue("field"),xmlDomainSpec.getText());
		    				QueryResult aQueryResult=relatedInstances.loadByQuery();
		    				for(int i=0;i<aQueryResult.numeroRighe();i++){
		    					aRelatedInstance=new SerenaBeanLogic(thisAttribute.elementText("codomain"),this.session);
		    					aRelatedInstance.setXmlSystem(this.getXmlSystem());
		    					aRelatedInstance.addRelationlFilterEntry("ID",aQueryResult.getCampo(i, "ID").toString());
			    				aRelatedInstance.recursiveDeleteByQuery(logicalOrPhisycal);
		    				}
		    			}
		    			break;
		    	case ConstantsEntityBean.CAMPO_LINKM_N:
		    	case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
		    		if(hasReferentialIntegrity(thisAttribute)){
		    			// Only the mapping rows are removed here; the instances on the other side
		    			// of an M-N link are left in place.
		    			String domainValue=Objects.toString(queryResult.getCampo(0,thisAttribute.elementText("domain_from")), null);
		    			if(domainValue!=null){
							//remove the rows of the mapping table
							Query nmQuery=new Query();
							// Deletes from the mapping table every row whose domain_to column
							// equals this instance's key.
							nmQuery.setDataSource(thisAttribute.element("mapping").getText());
							nmQuery.addParameter(thisAttribute.element("domain_to").getText(), domainValue);
							nmQuery.executeDelete();
		    			}
		    		}
		    		break;
		    	case ConstantsEntityBean.CAMPO_LINK1_N_MULTIDOMINIO:
		    		if(hasReferentialIntegrity(thisAttribute)){
		    			String codomainTable=thisAttribute.elementText("codomain");
		    			String mappingTable=thisAttribute.elementText("mapping");
		    			String mappingDomAttr=thisAttribute.elementText("domain_to");
		    			String mappingCodAttr=thisAttribute.elementText("codomain_from");
		    			String codAttr=thisAttribute.elementText("codomain_to");
		    			thisValue=queryResult.getCampo(0, thisAttribute.elementText("domain_from"));
		    			relatedInstances=new SerenaBeanLogic(codomainTable,this.session);
		    			// Selects codomain rows that the mapping links to this key. For example,
		    			// codomain "doc", mapping "doc_map", domain_to "owner_id", codomain_from
		    			// "doc_id", codomain_to "ID" and key 5 give EXISTS (SELECT 1 FROM doc_map
		    			// as map WHERE map.owner_id = 5 and map.doc_id = doc.ID).
		    			String sqlExists="EXISTS (SELECT 1 FROM "+mappingTable+" as map WHERE map."+mappingDomAttr+" = "+asSqlLiteral(thisValue)+" and map."+mappingCodAttr+" = "+codomainTable+"."+codAttr+")";
		    			relatedInstances.dataProvider.addIdentifiedParameter("tmp-level", sqlExists);
		    			QueryResult aQueryResult=relatedInstances.loadByQuery();
		    			for(int i=0;i<aQueryResult.numeroRighe();i++){
		    				aRelatedInstance=new SerenaBeanLogic(thisAttribute.elementText("codomain"),this.session);
		    				aRelatedInstance.setXmlSystem(this.getXmlSystem());
		    				aRelatedInstance.addRelationlFilterEntry("ID",aQueryResult.getCampo(i, "ID").toString());
		    				aRelatedInstance.recursiveDeleteByQuery(logicalOrPhisycal);
		    			}
		    			// After the linked instances are gone, the mapping rows that pointed to
		    			// them are removed too.
		    			String domainValue=Objects.toString(queryResult.getCampo(0,thisAttribute.elementText("domain_from")), null);
		    			if(domainValue!=null){
							Query nmQuery=new Query();
							nmQuery.setDataSource(thisAttribute.element("mapping").getText());
							nmQuery.addParameter(thisAttribute.element("domain_to").getText(), domainValue);
							nmQuery.executeDelete();
		    			}
		    		}
		    		break;
		    	default:
		    		break;
		    	}
		    	
		    }
		}
		// The own delete runs after all dependents, so no child removal still needs this row.
		deleteByQuery(logicalOrPhisycal);
		
		return 1;
	}
	
	
	public void addFilterFalseCondition(){
		// Filters on ID equal to -1, giving an empty result for any table without a row of that
		// ID.
		this.addFilterEntry("ID", -1);
	}

	/**
	 * Renders a value for inline SQL text. null gives NULL. Numbers, and text of the form optional
	 * minus, digits and optional fraction, stay bare: 42 gives 42 and "-3.5" gives -3.5. Anything
	 * else is single-quoted with inner quotes doubled: O'Brien gives 'O''Brien', and "1e5" gives
	 * '1e5'.
	 */
	private static String asSqlLiteral(Object value){
		if(value==null)
			return "NULL";
		String text=value.toString();
		if(value instanceof Number || text.matches("-?\\d+(\\.\\d+)?"))
			return text;
		return "'"+text.replace("'", "''")+"'";
	}
    
    /**
     * Formats a raw column value for XML by the type registered under the given name. BigDecimal
     * numbers get any comma replaced by a dot. Dates and date-times are parsed with the
     * database-side pattern and re-formatted with the interface pattern from
     * PersistenceConfiguration. On any failure, such as a missing parameter or an unparsable text,
     * a warning is logged and the plain toString is returned.
     */
    protected String customiseValueForXml(String attribute,Object val) throws SerenaException{
    	
    	String customisedVal=val.toString();
    	try{
    		switch (myDescription.getTipo(attribute)) {
    			case ConstantsEntityBean.CAMPO_NUMERICO:
    				  if(val instanceof BigDecimal){
    					  customisedVal=val.toString().replace(",", ".");
    				  }
    				  break;
    			case ConstantsEntityBean.CAMPO_DATA:
    				SimpleDateFormat myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("FROM_DB_DATE_FORMAT"));
					Date myDate=myDateFormat.parse(customisedVal);
					myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
					customisedVal=myDateFormat.format(myDate);
					break;
    			case ConstantsEntityBean.CAMPO_DATA_ORA:
    				myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("FROM_DB_DATETIME_FORMAT"));
					myDate=myDateFormat.parse(customisedVal);
					myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT"));
					customisedVal=myDateFormat.format(myDate);
					break;
    			default:
    				break;
    		}
    	}catch(Exception e){
    		LogService.getInstance().warn("!!!!attenzione: addCustomisedFilterEntry "+attribute+" "+customisedVal+" errore: "+e.toString());
    	}
    	return customisedVal;
    }
	

	
	/**
	 * Depth-first walk that logs each element's name and text at warn level and recurses only into
	 * child elements; text and other node kinds are skipped.
	 */
	public void exploreXml(Element currentElement) throws SerenaException{
		//node work
		LogService.getInstance().warn("node: "+currentElement.getName()+" - value: "+currentElement.getText());	
		
		//explore all children
		int size = currentElement.nodeCount();
        for (int i = 0; i < size; i++) {
            Node siblingNode = currentElement.node(i);
            if (siblingNode instanceof Element) {
				LogService.getInstance().warn("-->> recursion with node: "+siblingNode.getName());
                exploreXml((Element) siblingNode);
			}
		}
	}
	
		/**
		 * Converts an interface value into a typed value entry. Attributes named id or ID are
		 * never written. Empty input stores null, or the provider's next value for autoincrement
		 * columns. Unparsable dates become a SerenaException. Any other failure is only logged,
		 * and the value is not added.
		 */
		public void addCustomisedValuesEntry(String attribute,Object value) throws SerenaException{
			
			String newRes = null;
			
			try{
				if(attribute.equals("id")||attribute.equals("ID"))
					return;
					
				newRes=value.toString();
				// Doubles double quotes before anything else, for every type: a"b becomes a""b,
				// also before encryption.
				newRes=newRes.replace("\"", "\"\"");
				
				//empty values are stored as null, sequences get their next value
				if(newRes.equals("")){
					switch (myDescription.getTipo(attribute)) {
		    			case ConstantsEntityBean.CAMPO_NUMERICO_AUTOINCREMENT:
		    				addValuesEntry(attribute,dataProvider.getNextValue(attribute));
		    				return;
					}
					addValueNull(attribute);
					return;
				}
				
					switch (myDescription.getTipo(attribute)) {
						case ConstantsEntityBean.CAMPO_CHECK:
							// Boolean text is stored as 1 or 0; any other text is stored as given.
							if(newRes.equals("true")) newRes="1";
							if(newRes.equals("false")) newRes="0";
							addValuesEntry(attribute,newRes);
							return;
	    				case ConstantsEntityBean.CAMPO_DATA:
	    					SimpleDateFormat myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
	    					Date myDate;
	    					// The literal NOW() stores the current time instead of parsing.
	    					if(newRes!=null&&newRes.equals("NOW()")){
	    						myDate=new Date();
	    					} else{
	    						myDate=myDateFormat.parse(newRes);
	    					}
	    					
	        				addValuesEntry(attribute,myDate);
	    					return;
	    				case ConstantsEntityBean.CAMPO_PASSWORD:
	    				case ConstantsEntityBean.CAMPO_ENC_STRING:
	    					addValuesEntry(attribute,(new SimpleDes()).cypher(newRes));
	    					return;
	           			case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
	    					String dedoceClass=getItemDescriptionElement(attribute).elementText("decode_class");
	    					// For 1-N decodes, the interface text is replaced by the stored code
	    					// from DecodingSystem for the attribute's decode_class, then stored as
	    					// a string below.
	    					newRes=DecodingSystem.getInstance().getValue(null,dedoceClass, newRes);
	    					break;
	    					
	           			case ConstantsEntityBean.CAMPO_DATA_ORA:
	           				myDateFormat=null;
	           				try{
	           				 myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT"));
	           				}catch(NullPointerException e){
	           					String errorMsg= "Impossibile ricavare il formato della data. Assicurarsi che in config_persistence sia settato il parametro INTERFACE_DATETIME_FORMAT";
	           					LogService.getInstance().error("[SERENA BEAN LOGIC] "+errorMsg);
	           					throw e;
	           				}
					
	           				myDate=myDateFormat.parse(newRes);
	           				// Date-times are stored as java.sql.Timestamp, and plain dates as
	           				// java.util.Date.
	           				addValuesEntry(attribute,new java.sql.Timestamp(myDate.getTime()));
	           				return;
	           			default:
	           				break;
	    			}
				
				addValuesEntry(attribute,newRes);
			}catch(ParseException e){
				// una data illeggibile fa fallire il salvataggio invece di perdere il campo
				throw new SerenaException("[SERENA BEAN LOGIC] data non valida per "+attribute+": "+newRes);
			}catch(Exception e){
	    		LogService.getInstance().warn("!!!!attenzione: addCustomisedValuesEntry "+attribute+" "+newRes+" errore: "+e.toString());
	    	}
		}
		
		/**
		 * Turns an interface filter into a typed provider filter. Missing operators become "=",
		 * and "!=" becomes "<>". "is" and "in" (any case) go straight to the provider even with an
		 * empty value. Otherwise empty values add no filter. The literal null becomes an IS or IS
		 * NOT test. The rest is converted by type. Any conversion failure falls back to a string
		 * filter with the text as far as it was converted.
		 */
		public void addCustomisedFilterEntry(String attribute,Object value,String operator){
			String newRes = null;
			try{
				
				if(operator==null || operator.equals(""))
					operator="="; 
				// Values are trimmed, so "  " counts as empty and adds no filter.
				newRes=value.toString().trim();
				if(operator.toLowerCase().equals("!="))
					operator="<>";
				
				
				if(operator.toLowerCase().equals("is")){		
					dataProvider.addNeutralParameter(attribute, newRes, operator);
					return;
				}else if (operator.toLowerCase().equals("in")){		
					dataProvider.addInParameter(attribute, newRes, operator);
					return;
				}else if (newRes.equals(""))
					return;
				
				
				String attrForTypeSwitch=attribute;
				// Qualified names such as "u.email" take their type from "email", while the filter
				// keeps the full name.
				int indexOfDot=attribute.indexOf("."); 
				if(indexOfDot>-1)
					attrForTypeSwitch=attribute.substring(indexOfDot+1, attribute.length());
				
				
				if(newRes.equals("null")){
					// Only the operator "not" gives "is not"; every other operator, including "=",
					// gives "is".
					if(operator.equals("not"))
						dataProvider.addNeutralParameter(attribute, newRes, "is "+operator);
					else
						dataProvider.addNeutralParameter(attribute, newRes, "is");
					return;
				}
				
				switch (myDescription.getTipo(attrForTypeSwitch)) {
    			case ConstantsEntityBean.CAMPO_STRINGA:
    			case ConstantsEntityBean.CAMPO_TESTO:
    			case ConstantsEntityBean.CAMPO_EMAIL:
    			case ConstantsEntityBean.CAMPO_HTTP:
    			case ConstantsEntityBean.CAMPO_EDITOR:
    				addFilterEntry(attribute,newRes,operator);
    				return;
    			// Numeric and link-like types leave the switch and are filtered as integers at the
    			// end.
    			case ConstantsEntityBean.CAMPO_NUMERICO:
    			case ConstantsEntityBean.CAMPO_LINKN_1:
    			case ConstantsEntityBean.CAMPO_LINK1_1:
    			case ConstantsEntityBean.CAMPO_LINK_AUTH:
    			case ConstantsEntityBean.CAMPO_IMMAGINE:
    			case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
    			case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
    			case ConstantsEntityBean.CAMPO_ATTACHMENT:
    			case ConstantsEntityBean.CAMPO_IMPORTO:
    			case ConstantsEntityBean.CAMPO_AUDIO:
    			case ConstantsEntityBean.CAMPO_NUMERICO_AUTOINCREMENT:
    				break;
    			case ConstantsEntityBean.CAMPO_DATA:
    				SimpleDateFormat myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
    				Date myDate=null;
    				try{
    					myDate=myDateFormat.parse(newRes);
    				}catch(Exception e){
    					// A date that does not match INTERFACE_DATE_FORMAT is retried with
    					// INTERFACE_DATE_FORMAT_2; a second failure reaches the outer catch and
    					// becomes a string filter.
    					myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT_2"));
	    				myDate=myDateFormat.parse(newRes);
    				}
    				
    				addFilterEntry(attribute,myDate,operator);
    				return;
    			case ConstantsEntityBean.CAMPO_CHECK:
    				 if(newRes.equals("true")) newRes="1";
    				 if(newRes.equals("false")) newRes="0";
    				 // "true" and "false" map to 1 and 0; other non-numeric text fails here and is
    				 // filtered as a string.
    				 addFilterEntry(attribute,new Integer(newRes).intValue(),operator);
    				 return;
    			case ConstantsEntityBean.CAMPO_PASSWORD:
    			case ConstantsEntityBean.CAMPO_ENC_STRING:
    				// Encrypted columns can only be compared for equality on the cyphered text, so
    				// the given operator is replaced by "=".
    				addFilterEntry(attribute,(new SimpleDes()).cypher(newRes),"=");
    				return;
    			case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
    				String dedoceClass=getItemDescriptionElement(attrForTypeSwitch).elementText("decode_class");
    				newRes=DecodingSystem.getInstance().getValue(null,dedoceClass, newRes);
    				// The decoded code then goes through the integer filter at the end, or the
    				// string fallback if it is not numeric.
    				break;
    			case ConstantsEntityBean.CAMPO_DATA_ORA:
    				// Date-time input is tried against four patterns in turn:
    				// INTERFACE_DATETIME_FORMAT, its _2 variant, INTERFACE_DATE_FORMAT and its _2
    				// variant. A date-only match becomes a Timestamp at that day's start in the
    				// default time zone.
    				myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT"));
    				myDate=null;
    				try{
    					myDate=myDateFormat.parse(newRes);
    				}catch(Exception e){
    					try{
    						myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT_2"));
		    				myDate=myDateFormat.parse(newRes);
    					}catch(Exception ex){
    						try{
	    						myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
	    	    				myDate=myDateFormat.parse(newRes);
	    					}catch(Exception exc){
	    						myDateFormat=new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT_2"));
	    	    				myDate=myDateFormat.parse(newRes);
	    					}
    					}
    				}
    				addFilterEntry(attribute,new java.sql.Timestamp(myDate.getTime()),operator);
    				return;
    			default:
    					try{
    						//try the value as an integer first
    						addFilterEntry(attribute,new Integer(newRes).intValue(),operator);
    					}catch(Exception noIntegerValue){
    						//attributi di default, se non sono mappati, non possono essre riconosciuti
    						addFilterEntry(attribute,newRes,operator);
    					}
    				return;
				}
				
				// Reached by the numeric and link group and by 1-N decodes.
				addFilterEntry(attribute,new Integer(newRes).intValue(),operator);
			}catch(Exception e){
				LogService.getInstance().warn("!!!!attenzione: addCustomisedFilterEntry: errore di tipi, forzo stringa e delego l'errore all'sql... "+attribute+" "+newRes+" errore: "+e.toString());
				addFilterEntry(attribute,newRes,operator);
			}
			
		}
		
		/**
		 * Translates an XML attribute name into its persistence name for this class, then applies
		 * the same value conversion.
		 */
		public void addSerenaCustomisedValuesEntry(String serenaAttribute,Object value) throws SerenaException{
			String persistentAttribute=PersistenceMapper.GetPersistenceAttributeFor(this.getXmlClass(), serenaAttribute);
			this.addCustomisedValuesEntry(persistentAttribute, value);
		}
	
		/**
		 * Returns true only when no child other than one named id has non-null text. The name test
		 * is case-sensitive, so a child named ID counts as content.
		 */
		public boolean xmlRepresentationIsEmpty(Element theRep){
			boolean foundSomething=false;
			
			for(Iterator<Element> it = theRep.elementIterator(); it.hasNext();) {
				Element thisAttribute = it.next();
				if((!thisAttribute.getName().equals("id"))&&(thisAttribute.getText()!=null))
					foundSomething=true;
			}
			
			if (foundSomething)
				return false;
			else
				return true;
	
		}
		
		/**
		 * Looks up the stored instance that an XML element describes and returns its ID, or
		 * sd_value for the _system_decode entity. It returns -1 when no key could be built, no row
		 * matched, or the query failed. Without an ID child, each key attribute becomes an
		 * equality filter, with missing link-type keys taken from domainObjId. For example, keys
		 * code and a LINKN_1 parent, with <code>A1</code> and domainObjId "12", filter code=A1 and
		 * parent=12.
		 */
		public int existsPersistentInstance(Element theXmlInstance,String domainObjId) throws SerenaException{
			String serenaAttr="ID";
			String theVal=null;
			LogService.getInstance().debug("Esiste oggetto "+theXmlInstance.asXML()+" ?");
			
			boolean keyFound=false;
			
			if(theXmlInstance.element("ID")==null){
				Hashtable<String,String> attributes=this.getBeanDescription().getChiave();
				
				// attributi che hanno l'id dell'oggetto istanza appoggiato 
				for(Enumeration<String> e=attributes.keys();e.hasMoreElements();){
					String anAttribute=e.nextElement();
					// The XML child holding a key is found through the reverse mapping for the
					// element's own name.
					serenaAttr=PersistenceMapper.GetSerenaAttributeFor(theXmlInstance.getName(),anAttribute);
					theVal=theXmlInstance.elementText(serenaAttr);
					if(theVal==null || theVal.equals(""))
						switch (myDescription.getTipo(anAttribute)) {
							case ConstantsEntityBean.CAMPO_LINKN_1:
							case ConstantsEntityBean.CAMPO_LINK1_1:
							case ConstantsEntityBean.CAMPO_LINKM_N:
							case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
							case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
							case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
						    	theVal=domainObjId;
						    	break;
							default:
								break;
						}
					// A key that is still empty makes the lookup meaningless, so it raises a
					// SerenaException instead of matching too many rows.
					if(theVal==null || theVal.equals("")){
						String message="[SerenaBeanLogic]->existsPersistentInstance: it is impossible to test whether istance exists as key attribute "+anAttribute+ " is not evalued";
						LogService.getInstance().error(message);
						throw new SerenaException(message);
					}
					this.addCustomisedFilterEntry(anAttribute, theVal,"=");
					keyFound=true;
				}
			}else{
				// With an ID child, only ID is used; an empty ID leaves keyFound false, and the
				// method returns -1.
				theVal=theXmlInstance.elementText(serenaAttr);
				if(theVal!=null && !theVal.equals("")){
					this.addCustomisedFilterEntry(serenaAttr, theVal,"=");
					keyFound=true;
				}
			}
			if(keyFound){
				try {
					loadByQuery();
					if(!this.getQueryResult().isEmpty()){
						if(this.getBeanDescription().name.equals("_system_decode"))
							return new Integer(this.getQueryResult().getCampo(0, "sd_value").toString()).intValue();
						else
							return new Integer(this.getQueryResult().getCampo(0, "ID").toString()).intValue();
					}else
							return -1;
				} catch (Exception e) {
					LogService.getInstance().warn("existsPersistentInstance: attenzione: non \u00c3\u00af\u00c2\u00bf\u00c2\u00bd stato possibile valutare se "+theXmlInstance.asXML() +
							" esista o meno a causa di "+e.toString()+". SI ASSUME CHE NON ESISTA");
					// Any failure while loading or reading the row is treated as "not found".
					return -1;
				}
			}else
				return -1;
		}
	
	/**
	 * Each child of xmlAuth is applied to this instance through
	 * PersistenceGetter.addConditionToInstance. It runs before every loadByQuery call, so the
	 * conditions reach nested loads that share the element.
	 */
	protected void addAuthConditions() throws SerenaException{
		if (xmlAuth!=null){
			
			PersistenceGetter tmpPG=new PersistenceGetter(null);
			Collection<Element>conditions=xmlAuth.elements();
            for(Element aCondition:conditions) {
				tmpPG.addConditionToInstance(this,aCondition);
				
			}
		}
	}
	
	/**
	 * Writes each non-empty xmlSystem value whose name has no provider value yet, under its
	 * persistence name. The creation fields are skipped unless system_creation_check is set. On
	 * creation, the last-modification date and user also fill creation_date and creation_user when
	 * those are unset. For example, inserting with last_modification_user 42 stores 42 as
	 * creation_user too.
	 */
	protected void addSystemValues(boolean system_creation_check) throws SerenaException{
		if (xmlSystem!=null){
			
			Collection<Element>conditions=xmlSystem.elements();
            for(Element aCondition:conditions) {
				String thisName=aCondition.getName();
				String thisValue=aCondition.getText();
				
				if(!thisValue.equals("")&&dataProvider.getValue(thisName)==null)
					if(!system_creation_check&&(thisName.equals("creation_date")||(thisName.equals("creation_user")))){
						//doNothing
					}else
						addCustomisedValuesEntry(PersistenceMapper.GetPersistenceAttributeFor(this.xmlClass, thisName), thisValue);
		
				if(system_creation_check){
					if((thisName.equals("last_modification_date"))&&(!thisValue.equals(""))&&dataProvider.getValue("creation_date")==null)
						addCustomisedValuesEntry("creation_date", thisValue);
					if((thisName.equals("last_modification_user"))&&(!thisValue.equals(""))&&dataProvider.getValue("creation_user")==null)
						addCustomisedValuesEntry("creation_user", thisValue);			
				}
			}
		}
	}
	
	@Override
	public QueryResult loadByQuery() throws SerenaException, SQLException {
		// The auth conditions are added before the inherited load, and the result is cached in
		// queryResult, which asXml and existsPersistentInstance read afterwards.
		addAuthConditions();
		queryResult=super.loadByQuery();
		return queryResult;
	}
	
	/**
	 * Same load and caching as loadByQuery, but without the xmlAuth conditions.
	 */
	public QueryResult loadRootByQuery() throws SerenaException, SQLException {
		queryResult=super.loadByQuery();
		return queryResult;
	}

	public Element getXmlAuth() {
		return xmlAuth;
	}

	public void setXmlAuth(Element xmlAuth) {
		this.xmlAuth = xmlAuth;
	}
	
	public Element getXmlSystem(){
		
		return xmlSystem;
	}
	 
	public void setXmlSystem(Element xmlSystem) {
		this.xmlSystem = xmlSystem;
	}

	@Override
	public int deleteByQuery(String logicalOrPhisycal) throws SerenaException, SQLException {

		int ret=0;
		
		// For the decode entity, the cached entry for the ID filter is removed before the row is
		// deleted; an ID parameter is expected to be set.
		if(this.xmlClass.equals("_system_decode")){
			DecodingSystem.getInstance().removeInstance(this.dataProvider.getParameter("ID").toString());
		}
		
		// System values are added without the creation fields, then the inherited delete runs.
		addSystemValues(false);
		ret=super.deleteByQuery(logicalOrPhisycal);
		
		return ret;
	}
	
	@Override
	public int updateFromQuery() throws SerenaException, SQLException {
		
		int ret=0;
		
		// For the decode entity, the cached description for the ID filter is updated from
		// sd_description first; both the ID parameter and that value are expected.
		if(this.xmlClass.equals("_system_decode")){
			DecodingSystem.getInstance().updateInstanceForClass(this.dataProvider.getParameter("ID").toString(), this.dataProvider.getValue("sd_description").toString());
		}
		
		addSystemValues(false);
		ret=super.updateFromQuery();
		
		return ret;
	}
	
	public void setDataSourceFromXSerena(String forcedDataSource){
		// Searches the definition for a data_source whose name child matches. If one is found, its
		// target becomes the provider's source and the alternative flag is set, which asXml checks
		// for self-references. With no match, nothing changes.
		Element theAlternativeDS=(Element)myDescription.myDefinition.selectSingleNode(".//data_source[name='"+forcedDataSource+"']");
		if(theAlternativeDS!=null){
			dataProvider.setDataSource(theAlternativeDS.elementText("target"));
			isUsingAlternativeDataSource=true;
		}
	}
	
	
	@Override
	public int insertFromValuesAndReturnId() throws SerenaException, SQLException {

		int insertedId=0;
		// Decode rows get their next sd_value from DecodingSystem for their sd_class before
		// insertion. After insertion, they are registered in DecodingSystem with the generated ID,
		// so the cache matches the table.
		if(this.xmlClass.equals("_system_decode")){
			String newDecodeValue=DecodingSystem.getInstance().getNextValueFor(null, this.dataProvider.getValue("sd_class").toString());
			this.dataProvider.addValue("sd_value", newDecodeValue);
			addSystemValues(true);
			insertedId=super.insertFromValuesAndReturnId();
			DecodingSystem.getInstance().addInstanceForClass(Integer.toString(insertedId), null,this.dataProvider.getValue("sd_class").toString(), newDecodeValue, this.dataProvider.getValue("sd_description").toString());
		}else{
			// Other entities get system values with the creation fields set, then the inherited
			// insert, whose generated ID is returned.
			addSystemValues(true);
			insertedId=super.insertFromValuesAndReturnId();
		}
		return insertedId;
			
	}

}
