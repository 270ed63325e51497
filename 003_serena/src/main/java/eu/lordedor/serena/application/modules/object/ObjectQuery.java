/*
 * Holds an XML query as a dom4j Document, set directly or parsed from a string, and reads its
 * condition section in two ways. getFlatConditions maps each child of the condition that
 * XSerenaLibrary selects from the first data class to its text. getQueryCondition,
 * getQueryConditionAsXml and conditionsAsString instead use the first condition element found
 * anywhere in the document. conditionsAsString walks that element depth-first through
 * dfsValuesSearch to build one space-separated string of leaf values. myClass is independent of
 * the query.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.logging.LogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Query object
 *
 */
public class ObjectQuery {
    
    /**
     * The query document
     */
    Document queryDoc = null;
    /**
     * Stored and returned as given; no other method here reads it.
     */
    String myClass = null;

    /**
     * A string representing an XPath expression
     */
    private static final String XPATH_CONDITION = "//condition";
    
    /**
     * Attribute separator
     */
    private static final String ATTR_SEPARATOR = " ";

    public ObjectQuery() {
    }

    public ObjectQuery(Document theQuery) {
        this();
        setQuery(theQuery);
    }

    public ObjectQuery(String theQuery) {
        this();
        setQuery(theQuery);
    }

    /**
     * Retrieves a map of flat conditions
     */
    public Map<String, String> getFlatConditions() {
        HashMap<String, String> conds = new HashMap<String, String>();
        if (queryDoc != null) {
            // Returns an empty map when there is no document or no condition element is found.
            Element condition = XSerenaLibrary.selectConditionElement(XSerenaLibrary.selectFirstDataClass(queryDoc), false);
            if (condition != null) {
	                // Only direct children are read, and a later child with the same name
	                // overwrites an earlier entry in the map.
	                for (Element cond : condition.elements()) {
	                    String t = cond.getText();
	                    if (t != null) {
	                        conds.put(cond.getName(), t);
	                    }
	                }
            } else
            return conds;
        }
        return conds;
    }

    public Element getQueryCondition() {
        // The XPath matches the first condition element in document order, at any depth.
        return queryDoc != null ? (Element) queryDoc.selectSingleNode(XPATH_CONDITION) : null;
    }

    public String getQueryConditionAsXml() {
        Element theCond = getQueryCondition();
        if (theCond == null) {
            return "";
        }
        return theCond.asXML();
    }

    public String conditionsAsString() {
        try {
            if (queryDoc == null) {
                return "";
            }
    
            Element selectedElement = (Element) queryDoc.selectSingleNode(XPATH_CONDITION);
            // A one-slot array lets the recursive dfsValuesSearch calls append to one shared
            // string.
            String[] res = {""};
            if (selectedElement != null) {
                this.dfsValuesSearch(selectedElement, res);
            }
            return res[0];
        } catch (Exception whatever){
            LogService.getInstance().error("[ObjectQuery]->conditionsAsString", whatever);
            return "";
        }
    }

    protected void dfsValuesSearch(Element selectedElement, String[] res) {
        List<Element> conditions = selectedElement.elements();
        for (Element aCond: conditions) {
            // An element whose text is blank or whitespace is treated as a container and searched
            // recursively, so its own children contribute values.
            if ( aCond.getText().trim().equals("") ){
                // Node with possible children
                this.dfsValuesSearch(aCond, res);
            }else {
                // Flag elements are skipped so only real search values appear.
                if ( !(aCond.getName().equals("deletion_flag")
                        || aCond.getName().equals("activation_flag"))) {
                    String theCandidate = aCond.getText();
                    // Duplicates are caught by a case-insensitive substring check: with "Roma "
                    // already present, "rom" is skipped, while "Milano" gives "Roma Milano ",
                    // always ending with a separator.
                    if (!res[0].toLowerCase().contains(theCandidate.toLowerCase())){
                        // We append it only if not already present 
                        res[0]+= theCandidate+ATTR_SEPARATOR;
                    }
                }
            }

        }
    }
    
    public Document getQuery() {
        return queryDoc;
    }

    public void setQuery(Document theQuery) {
        queryDoc = theQuery;
    }

    public void setQuery(String theQuery) {
        try {
            // On malformed XML the error is logged and rethrown as IllegalArgumentException,
            // leaving the previous document in place.
            setQuery(DocumentHelper.parseText(theQuery));
        } catch (DocumentException whatever) {
            LogService.getInstance().error("[ObjectQuery]->setQuery: " + whatever.getMessage());
            throw new IllegalArgumentException("Query is not well-formed XML: " + whatever.getMessage(), whatever);
        }
    }

	/**
	 * @return the myClass
	 */
	public String getMyClass() {
		return myClass;
	}

	/**
	 * @param myClass the myClass to set
	 */
	public void setMyClass(String myClass) {
		this.myClass = myClass;
	}
}
