package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.common.SerenaDate;
import eu.lordedor.serena.exception.SerenaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class processes result xml coming from serena endpoint and transforms
 * them to provide to calling script a more easily handled structure.
 * 
 * Current features:
 * 
 * - transform an xserena response into a year->month tree of xserena responses,
 * where the nodes are indexed by a supplied date.
 * 
 */

public class XSerenaResultOrganizer {
	
	protected Element xserenaData = null;
	private String ClassName = "[XSerenaResultOrganizer]";
	
	/**
	 * 
	 * @param theData root of xml result
	 */
	public XSerenaResultOrganizer(Element theData){	
		this.xserenaData = theData;	
	}
	/**
	 * 
	 * @param theData document whose root is the xml result
	 */
	public XSerenaResultOrganizer(Document theData){	
		this.xserenaData = theData.getRootElement();	
	}
	/**
	 * Returns a treemap with a year-month tree of elements
	 * @param theClassAttribute name of result nodes identifying the records in the xml result, usually _service_entity_name
	 * @param theDateAttribute name of the service entity date attribute used to create the year month tree
	 * @return treemap with a year-month tree of elements on success, null if empty result, throws SerenaException table has no attribute
	 * named theDate, or xserena instance has not been initialized with xml result
	 */
	public TreeMap<Integer, TreeMap< Integer, ArrayList<Element> >> 
		asYearMonthTreeOfElements(String theClassAttribute, String theDateAttribute) throws SerenaException{
		if(this.xserenaData==null){
			throw new SerenaException(ClassName 
					+ "->asYearMonthTree : instance has not been initialised with result xml");
		}
		TreeMap<Integer, TreeMap< Integer, ArrayList<Element> >> years = new TreeMap<Integer, TreeMap< Integer, ArrayList<Element> >>();
        try {	
			// The ".//" path matches elements with this name at any depth, in document order, so
			// records nested inside other records are collected too.
			List<Element> theResultList = (List) this.xserenaData.selectNodes(".//"+ theClassAttribute);
			if ((theResultList == null) || (theResultList.isEmpty())) {
				// An empty result gives null rather than an empty map, so callers must check for
				// null; asYearMonthTree passes it on unchanged.
				return null;
			}
	        for (Element aResInstance : theResultList) {
	        	// A record with no such child yields a null date text; any exception from
	        	// SerenaDate lands in the catch below and aborts the whole call, so no partial
	        	// tree is ever returned.
	        	String theDateVal = aResInstance.elementText(theDateAttribute);
	        	SerenaDate serenaDater = new SerenaDate (theDateVal);
	        	Integer theYear = new Integer(serenaDater.getYear());
	        	Integer theMonth = new Integer(serenaDater.getMonth());
	        	// TreeMap keys keep years and months ascending, so iteration is chronological;
	        	// within a month list records stay in document order.
	        	if (!years.containsKey(theYear)){
	        		years.put(theYear, new TreeMap<Integer, ArrayList<Element>>());
	        	}
	        	TreeMap<Integer, ArrayList<Element>> monthTree = years.get(theYear);
	        	if (!monthTree.containsKey(theMonth)){
	        		monthTree.put(theMonth, new ArrayList<Element>());
	        	}
	        	Collection<Element> thisMonth = monthTree.get(theMonth);
	        	thisMonth.add(aResInstance);
			}
		} catch (Exception e) {
			// Every exception is rewrapped with only its message, so the original stack trace is
			// lost.
			throw new SerenaException(ClassName 
					+ "->asYearMonthTree : generic error " + e.getMessage());
		}
        return years;
	}
	/**
	 * Returns a treemap with a year-month tree of xserena xml instances, each composed of the result root node and the instances of interest
	 * @param theClassAttribute name of result nodes identifying the records of interest in the xml result, usually _service_entity_name
	 * @param theDateAttribute name of the service entity date attribute used to create the year month tree
	 * @return treemap with a year-month tree of elements on success, null if empty result, throws SerenaException table has no attribute
	 * named theDate, or xserena instance has not been initialized with xml result
	 */
	public TreeMap< Integer, TreeMap<Integer, Element> > asYearMonthTree(String theClassAttribute, String theDateAttribute) throws SerenaException{
		if(this.xserenaData==null){
			throw new SerenaException(ClassName 
					+ "->asYearMonthTree : instance has not been initialised with result xml");
		}
		TreeMap<Integer, TreeMap<Integer, Element>> years = new TreeMap<Integer, TreeMap<Integer, Element>>();
        try {	
	        TreeMap<Integer, TreeMap< Integer, ArrayList<Element> >> treeOfElements = 
	        		this.asYearMonthTreeOfElements(theClassAttribute, theDateAttribute);
	        if (treeOfElements == null){
	        	return null;
	        }
	        for (Integer aYear : treeOfElements.keySet()) {
	        	TreeMap<Integer, ArrayList<Element>> monthTree = treeOfElements.get(aYear);
	        	TreeMap<Integer, Element> thisYearMonths = new TreeMap<Integer, Element>();
	        	years.put(aYear, thisYearMonths);
	        	for (Integer aMonth : monthTree.keySet()) {
	        		ArrayList<Element> monthList = monthTree.get(aMonth);
	        		// The header gets the month's record count as a string, e.g. 3 records give
	        		// "3".
	        		Element theMonthXml = ObjectUtils.getXserenaResponseStandardHeader("get", new Integer(monthList.size()).toString());	        		
		        	for (Element anInstance: monthList) {
		        		// Records are cloned because a dom4j node already attached to the source
		        		// document cannot be added to a second parent; the source stays untouched.
		        		theMonthXml.getParent().add((Element) anInstance.clone());
					}
		        	Document aCopy = theMonthXml.getDocument();
		        	// Each month maps to the root of its own separate document.
		        	thisYearMonths.put(aMonth, aCopy.getRootElement());
				}
			}
		} catch (Exception e) {
			throw new SerenaException(ClassName 
					+ "->asYearMonthTree : generic error " + e.getMessage());
		}
        return years;
	}
}
