/*
 * Turns an XML query request into a database read and returns the result as an XML element.
 * getFromXml first walks the request with parseQuery, which registers one SerenaBeanLogic per
 * element carrying an "operation" attribute, keyed by class name and nesting depth, and a fetch
 * list holding targets plus prefixed order-by and group-by entries. Elements under a "condition"
 * child become filters through addConditionToInstance, which wraps conditions on related classes
 * in EXISTS subqueries. The depth-1 bean is then configured with target, ordering, row bounds and
 * depth, loaded, trimmed and serialised together with the conditions of the deeper levels.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.exception.SerenaException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class PersistenceGetter extends PersistenceHandler{
	/**
	 * Prefix used both to build table aliases and to detect a data source that already carries
	 * one.
	 */
	private static final String ALIAS = "alias";
	public static final int TARGET_LEVEL_IS_DYNAMIC = -1;
	
	/**
	 * Any failure, including a missing or non-numeric parameter, leaves the field's default in
	 * place. This runs in the constructor body after the field initialisers, so a configured value
	 * overrides the default instead of being overwritten by it.
	 */
	private void fineTuning(){
		try{
			onthMaxDepth = new Integer(PersistenceConfiguration.GetInstance().getParametro(CostantiArchitettura.ONTHOLOGY_MAX_DEPTH));
		}catch(Exception e){
			//onthMaxDepth rimane a 10
		}
	}
	public PersistenceGetter(PersistenceMapper aPersistenceMapper) {
		this.fineTuning();
	}



	/**
	 * Depth passed to asXml: the root's target-levels value if given, else onthMaxDepth when no
	 * target was specified, else -1.
	 */
	protected int queryDepth = -1;    
	protected int onthMaxDepth = CostantiArchitettura.DEFAULT_ONTHOLOGY_MAX_DEPTH;
	protected String rootClass = null;

	@Override
	protected String myErrorCode() {
		return "02";
	}

	@Override
	protected String myCommand() {
		return "get";
	}

	/**
	 * Last "auth" element met by parseQuery; it is handed to the root bean before loading.
	 */
	protected Element xmlAuth = null;

	/**
	 * Returns the row count from before trimming so the caller can report the full size. Rows are
	 * narrowed only when at least one bound is set; with 120 rows loaded, 120 is returned whatever
	 * chooseRighe keeps.
	 */
	protected int processPagination(SerenaBeanLogic instance,String from,String to){
		int originalSize = instance.queryResult.numeroRighe();

		if(!(from==null && to==null))
			instance.queryResult.chooseRighe(from,to);

		return originalSize;
	}

	public Element getFromXml(Element serenaRoot) {
		SerenaBeanLogic mainInstance = null;

		try{
			ObjectCondition objectConditions= new ObjectCondition();
			ObjectFetchList objectFetchList = new ObjectFetchList();

			// The walk starts in state 0 at depth 0, so the first element with an operation
			// becomes depth 1 and rootClass, which is why the root bean is fetched at depth 1.
			parseQuery(serenaRoot, null, objectConditions, objectFetchList, 0, 0);
			mainInstance = objectConditions.get(rootClass,1).clone();
			mainInstance.setXmlAuth(xmlAuth);
			mainInstance.dataProvider.setTarget(
					mainInstance.getTarget(objectFetchList, 1));

			// A non-numeric target-levels value throws NumberFormatException, which the generic
			// handler below turns into an error result.
			String targetLevels = XSerenaLibrary.selectServiceElement(serenaRoot.getDocument()).element(rootClass).attributeValue("target-levels");

			if(targetLevels!=null && !targetLevels.isEmpty())
				queryDepth = (new Integer(targetLevels)).intValue();
			else{
				// Without target-levels, a missing target means expanding up to onthMaxDepth,
				// while an explicit target gives -1.
				if(!mainInstance.hasTargetSpecified(objectFetchList, 1))
					queryDepth = onthMaxDepth;
				else
					queryDepth = -1;
			}
			
			String order = mainInstance.getOrderBy(objectFetchList, 1);
			String group = mainInstance.getGroupBy(objectFetchList, 1);

			if(order!=null) mainInstance.dataProvider.setOrderBy(order);
			if(group!=null) mainInstance.dataProvider.setGroupBy(group);

			Element rootNode = serenaRoot.element("service").element(rootClass);  
			// Both bounds may be absent, in which case processPagination leaves the loaded rows
			// untouched.
			mainInstance.dataProvider.setFetchFrom(rootNode.attributeValue("from"));
			mainInstance.dataProvider.setFetchTo(rootNode.attributeValue("to"));

			mainInstance.loadRootByQuery();
			int originalDimension =
				processPagination(mainInstance, mainInstance.dataProvider.getFetchFrom(),mainInstance.dataProvider.getFetchTo()); 


			// The root's own conditions are dropped so asXml only receives those of nested levels.
			objectConditions.remove(rootClass, 1);
			Element ret = mainInstance.asXml(objectConditions, objectFetchList, queryDepth,originalDimension);
			mainInstance.close();
			
			return ret;
		}
		catch(SQLException aE){
			aE.printStackTrace();
			if(mainInstance!=null) mainInstance.close();
			return buildResult(false, aE.toString(),aE.getErrorCode(),PersistenceGetter.class.getName());
		}
		catch(Exception aE){
			aE.printStackTrace();
			if(mainInstance!=null) mainInstance.close();
			return buildResult(false, aE.toString(),PersistenceGetter.class.getName());
		}
	}

	/**
	 * Returns "" for any source containing JOIN in any case, the first space-separated word
	 * containing "alias" when one is present, and otherwise a leading space plus "alias" and the
	 * table name without underscores, e.g. "my_table" gives " aliasmytable".
	 */
	protected String getAliasForTable(String table){
		if(table.toUpperCase().contains(CostantiArchitettura.JOIN))
			return "";
		if(table.contains(ALIAS)){
			String[] words = table.split(" ");
			for(String word:words) if(word.contains(ALIAS)) return word;
			return "";
		}
		else
			return " "+ALIAS+table.replace("_", "");

	}
	/**
	 * Appends the derived alias only once: "my_table" becomes "my_table aliasmytable", and an
	 * already aliased string comes back unchanged.
	 */
	protected String asAlias(String table){
		if(table.contains(ALIAS)) return table;
		else
			return table+getAliasForTable(table);
	}



	/**
	 * Handles three cases: and/or groups, an attribute whose child element names a related class,
	 * and a plain value filter on the current class.
	 */
	public void addConditionToInstance(SerenaBeanLogic currentInstance,Element currentElement) 
	throws SerenaException{
		SerenaBeanLogic thisLevelInstance = null;
		String attrName = currentElement.getName();


		// An and/or group gets a child bean of the same class that carries the group's operator
		// and is registered on the parent under "tmp-level"; the parent switches to its aliased
		// data source while the child keeps the plain one.
		if(attrName.equals("and")||attrName.equals("or")){

			thisLevelInstance= new SerenaBeanLogic(currentInstance.xmlClass);
			currentInstance.dataProvider.addIdentifiedQueryParameter("tmp-level", 
					thisLevelInstance.dataProvider);

			String theRealDS = currentInstance.dataProvider.getDataSource();

			currentInstance.dataProvider.setDataSource(asAlias(theRealDS));

			thisLevelInstance.dataProvider.setOperatoreLogico(attrName);
			thisLevelInstance.dataProvider.setDataSource(theRealDS);

			Collection<Element> sonsAndDaughters = currentElement.elements();
			for(Element aSilbling:sonsAndDaughters)
				addConditionToInstance(thisLevelInstance,aSilbling);

			return;
		}

		String xmlClass = null;
		// The element name is mapped to a persistent attribute; the xml/class text of its
		// description, when present, names the related XML class.
		Element itemDescription = 
			currentInstance.getItemDescriptionElement(
					PersistenceMapper.GetPersistenceAttributeFor(currentInstance.xmlClass, attrName));

		if((itemDescription!=null)&&(itemDescription.element("xml").element("class")!=null))
			xmlClass = itemDescription.element("xml").element("class").getText();

		// Only when the condition element contains a child named after that class is it treated as
		// a relationship; otherwise it falls through to the plain value branch.
		if((xmlClass!=null)&&(!xmlClass.equals("")) && (currentElement.element(xmlClass)!=null)){
			String relType = itemDescription.element("xml").elementText("relationship"); 
			thisLevelInstance = new SerenaBeanLogic(itemDescription.element("codomain").getText());

			currentInstance.dataProvider.addIdentifiedQueryParameter("tmp-level", 
					thisLevelInstance.dataProvider);

			String theRealDS = currentInstance.dataProvider.getDataSource();

			currentInstance.dataProvider.setDataSource(asAlias(theRealDS));

			String codomainTable = thisLevelInstance.dataProvider.getDataSource();
			String domainTable = currentInstance.dataProvider.getDataSource();

			currentElement = currentElement.element(xmlClass);

			// The subquery ties the codomain's "to" column to the domain's "from" column, both
			// qualified with their aliases; the domain side reads the already aliased source, so
			// its existing alias word is reused.
			if(relType.equals("1-1")||relType.equals("N-1")||relType.equals("1-N")){        			
				String from = itemDescription.elementText("from");
				String to = itemDescription.elementText("to");

				String sqlExists =
					"EXISTS (SELECT 1 FROM "
					+asAlias(codomainTable) 
					+" @CONDS@ AND "+getAliasForTable(codomainTable)+"."+to+" = "
					+getAliasForTable(domainTable)+"."+from+")";
				ArrayList<String> tmpPars = new ArrayList<String>();  
				int size = currentElement.nodeCount();
				// Children with non-blank text become filters on the alias-qualified codomain
				// column, remembered in tmpPars; blank ones are recursed into as nested
				// conditions.
				for(int i=0;i<size;i++){
					Node siblingNode = currentElement.node(i);
					if(siblingNode instanceof Element){
						String operator = ((Element)siblingNode).attributeValue("operator");
						String persAttr = PersistenceMapper.GetPersistenceAttributeFor(xmlClass, siblingNode.getName());
						String thisValue = siblingNode.getText();

						if(!thisValue.trim().equals("")){
							tmpPars.add(getAliasForTable(codomainTable)+"."+persAttr);
							thisLevelInstance.addCustomisedFilterEntry(getAliasForTable(codomainTable)+"."+persAttr, thisValue, operator);
						}
						else
							addConditionToInstance(thisLevelInstance, (Element)siblingNode);
					}

				}

				String theCond = thisLevelInstance.dataProvider.asSqlWhere();

				// " WHERE 1 " keeps the following AND valid when no filter was collected.
				if(theCond.isEmpty()) theCond = " WHERE 1 ";

				String myExists = sqlExists.replace("@CONDS@", theCond);

				// The individual filters and the nested "tmp-level" entry are taken off the child
				// and replaced by the finished EXISTS text under "tmp-level", so the parent sees
				// only the subquery.
				for(String aPar:tmpPars)
					thisLevelInstance.dataProvider.removeParameter(aPar);
				thisLevelInstance.dataProvider.removeParameter("tmp-level");
				thisLevelInstance.dataProvider.addIdentifiedParameter(
						"tmp-level", myExists);

			}

			// Many-to-many joins go through the mapping table: domain.domain_from equals
			// mapping.domain_to and mapping.codomain_from equals codomain.codomain_to.
			if(relType.equals("M-N")){
				String domain_from = itemDescription.element("domain_from").getText();
				String mapping = itemDescription.element("mapping").getText(); 
				String domain_to = itemDescription.element("domain_to").getText();
				String codomain_from  = itemDescription.element("codomain_from").getText();
				String codomain_to  = itemDescription.element("codomain_to").getText();

				String sqlExists =  
					"EXISTS (SELECT 1 FROM "+asAlias(codomainTable)+", "+
					asAlias(mapping)+"  @CONDS@ AND "+
					getAliasForTable(domainTable)+"."+domain_from+"="+
					getAliasForTable(mapping)+"."+domain_to+" AND "+
					getAliasForTable(mapping)+"."+codomain_from+"="+
					getAliasForTable(codomainTable)+"."+codomain_to+")";

				int myBeanType = (new Integer(itemDescription.element("type").getText())).intValue();

				// The sd_class filter is inserted after the placeholder and @CONDS@ is kept, so
				// the later substitution still applies.
				if(myBeanType == ConstantsEntityBean.CAMPO_DECODIFICAN_M){//gestione vincolo-materializzazione
					String dedoceClass = itemDescription.element("decode_class").getText(); 
					sqlExists =  
						sqlExists.replace("@CONDS@","@CONDS@ AND sd_class = "+dedoceClass);
				}

				//Imposto le condizioni sugli attributi della instanza relativa all'elemento
				ArrayList<String> tmpPars = new ArrayList<String>();
				int size = currentElement.nodeCount();
				for(int i =0; i < size ; i++){
					Node siblingNode = currentElement.node(i);
					if(siblingNode instanceof Element){
						String operator = ((Element)siblingNode).attributeValue("operator");
						String thisValue = siblingNode.getText();

						if(!thisValue.trim().equals("")){
							String persAttr = PersistenceMapper.GetPersistenceAttributeFor(xmlClass, siblingNode.getName());
							tmpPars.add(getAliasForTable(codomainTable)+"."+persAttr);
							thisLevelInstance.addCustomisedFilterEntry(getAliasForTable(codomainTable)+"."+persAttr, thisValue, operator);
						}
						else
							addConditionToInstance(thisLevelInstance, (Element)siblingNode);
					}
				}
				String theCond = thisLevelInstance.dataProvider.asSqlWhere();

				if(theCond.isEmpty()) theCond = " WHERE 1 ";

				String myExists = sqlExists.replace("@CONDS@", theCond);

				for(String aPar:tmpPars){
					thisLevelInstance.dataProvider.removeParameter(aPar);
				}
				thisLevelInstance.dataProvider.removeParameter("tmp-level");
				thisLevelInstance.dataProvider.addIdentifiedParameter(
						"tmp-level", myExists);
			}
		}
		else{
			String thisValue = currentElement.getText();

			// Empty text adds no filter. on_attributes equal to "1" selects the neutral filter,
			// any other value or none the customised one.
			if(!thisValue.equals("")){
				String operator = currentElement.attributeValue("operator");
				String on_attributes = currentElement.attributeValue("on_attributes");

				if((on_attributes==null) || (!on_attributes.equals("1")))
					currentInstance.addCustomisedFilterEntry(
							PersistenceMapper.GetPersistenceAttributeFor(currentInstance.xmlClass,attrName), 
							thisValue, operator);
				else
					currentInstance.addNeutralFilterEntry(
							PersistenceMapper.GetPersistenceAttributeFor(currentInstance.xmlClass,attrName), 
							thisValue, operator);
			}
		}
	}


	/**
	 * States: 0 before any class element, 1 inside one (children are fetch targets), 2 inside its
	 * "condition" (children become filters). State and depth are passed by value, so siblings see
	 * their parent's values.
	 */
	protected void parseQuery(Element currentElement, String currentClass, 
			ObjectCondition objectConditions,ObjectFetchList objectFetchList,
			int state, int depth) throws SerenaException {
		String thisNode = currentElement.getName();
		String thisOperation = currentElement.attributeValue("operation");

		if(currentElement.getName().equals("auth")) 
			xmlAuth = currentElement;

		if(thisOperation!=null){
			currentClass = thisNode;
			depth++;

			// Only the first class met becomes rootClass, and it stays set for later calls on the
			// same instance.
			if(rootClass == null) rootClass = currentClass;

			String persistentClass = PersistenceMapper.GetPersistenceClassFor(currentClass);

			if(persistentClass==null)
				throw new SerenaException("Nessuna classe persistenza trovata per "+currentClass);

			SerenaBeanLogic theNewBean = new SerenaBeanLogic(persistentClass);

			String forcedDataSource = currentElement.attributeValue("data_source");
			if(forcedDataSource!=null) theNewBean.setDataSourceFromXSerena(forcedDataSource);


			objectConditions.put(currentClass,depth, theNewBean);

			objectFetchList.put(currentClass,depth,new ArrayList<String>());

			// Order-by and group-by are mapped to persistent attribute names and stored with
			// "order-by " and "group-by " prefixes next to the target.
			String thisTarget  = 
				currentElement.attributeValue("target");
			String thisOrderBy = 
				PersistenceMapper.GetPersistenceAttributeFor(currentClass,currentElement.attributeValue("order-by"));
			String thisGroupBy = 
				PersistenceMapper.GetPersistenceAttributeFor(currentClass,currentElement.attributeValue("group-by"));


			if(thisTarget!=null) objectFetchList.get(currentClass,depth).add(thisTarget);

			if(thisOrderBy!=null) objectFetchList.get(currentClass,depth).add("order-by "+thisOrderBy);

			if(thisGroupBy!=null) objectFetchList.get(currentClass,depth).add("group-by "+thisGroupBy);

			state=1;
		}
		else{
			// Any name other than "condition" is recorded as a fetch target, and the subtree of a
			// 1-1-collapsed relationship is not walked further.
			if(state==1){
				if(thisNode.equals("condition")){
					state = 2;
				}
				else{
					objectFetchList.get(currentClass,depth).add(thisNode);
					if(currentClass!=null){
						if (this.checkAndProcessCollapsedRelationship(currentClass,currentElement, objectConditions,depth)) 
							return;
					}
				}
			} 
			else if(state==2){         	
				// addConditionToInstance recurses on its own, so the walk stops here.
				addConditionToInstance(objectConditions.get(currentClass,depth),currentElement);
				return;
			}
		}

		List<Element> childrenElements = currentElement.elements();

		for(Element childElement : childrenElements)        	            
			parseQuery(childElement,currentClass, objectConditions, objectFetchList, state, depth);

	}
	
	// NOTE: Questa funzione calcola il valore collapsed e lo aggiunge 
	// alla nodo che indica i campi usati nella condizione
	// dell'istanza corrente che rappresenta la relazione.
	// Ritorna TRUE se l'attributo e' una relazione 1-1-collapsed,
	// FALSE altrimenti.
	protected boolean checkAndProcessCollapsedRelationship(String thisClass, Element thisAttr,	
			ObjectCondition objectConditions, int depth) 
	throws SerenaException {
		// A separate bean is built only to read the attribute's XML description. For a select, the
		// texts of the listed collapsed-instance children are joined with instance_separator, e.g.
		// names "code" and "number" with "/" and values A and 7 give "A/7", and the operator of
		// the last listed name is used.
		SerenaBeanLogic serenaInstance = new SerenaBeanLogic(PersistenceMapper.GetPersistenceClassFor(thisClass));
		Element xmlDef = serenaInstance.getXmlDescriptionElement(PersistenceMapper.GetPersistenceAttributeFor(thisClass, thisAttr.getName()));
		if(xmlDef!=null) 
		{
			String xmlRelationship = xmlDef.elementText("relationship");
			if((xmlRelationship!=null)&&(xmlRelationship.equals("1-1-collapsed")))
			{
				Element collapsedNode = thisAttr.element(xmlDef.elementText("class"));
				String thisOperation = null;
				if(collapsedNode!=null)
					thisOperation = collapsedNode.attributeValue("operation");
				if((thisOperation != null)&&(thisOperation.equals("select")))
				{
					String collapsedVal = "", separator;
					separator = xmlDef.elementText("instance_separator");
					String operator = null, theElementToEval;
					Iterator<Element> itColl = xmlDef.element("collapsed-instance").elementIterator("name");

					while(itColl.hasNext())
					{
						Element aCollAttr = itColl.next(); 
						operator = aCollAttr.attributeValue("operator");
						theElementToEval = aCollAttr.getText();
						collapsedVal += collapsedNode.elementText(theElementToEval)+ separator;
					}
					// Removes the separator appended after the last value.
					collapsedVal = collapsedVal.substring(0, collapsedVal.length()-separator.length());
					// Quando aggiungo il nodo e' come se la query fosse stata
					// scritta a mano e quindi dalla query.
					objectConditions.get(thisClass,depth).addCustomisedFilterEntry(thisAttr.getName(), 
							collapsedVal, operator);
				}
				// Devo tornare true in ogni caso
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
}
