/*
 * Builds click-through URLs for pie chart sections from an action name, a category parameter
 * holding the section key and the entries of a TreeMap of extra parameters, with values passed
 * through ApplicationLibrary.encodeQueryValue. The TreeMap yields the extra parameters sorted by
 * name; entries with a null value are left out, and names are not encoded.
 */
package eu.lordedor.serena.application.modules.stat.builder;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;

import java.util.Iterator;
import java.util.TreeMap;

import org.jfree.chart.urls.CustomPieURLGenerator;
import org.jfree.data.general.PieDataset;

public class SerenaCustomPieURLGenerator extends CustomPieURLGenerator {

	private static final long serialVersionUID = 1L;

	// this is the page to invoke when someone clicks on the piechart
    private String actionName = "Index";
    /**
     * Null constructor arguments keep these defaults, while the map is assigned as given.
     */
    private String categoryParameterName = "";

    private TreeMap treeMap = new TreeMap();
    
    public SerenaCustomPieURLGenerator(String actionName,String categoryParameterName,TreeMap treeMap) {

        if (actionName != null) {
            this.actionName = actionName;
        }

        if(categoryParameterName != null){
        	this.categoryParameterName = categoryParameterName;
        }
        
        this.treeMap = treeMap;
        
    }
    
    public String generateURL(PieDataset pieDataset, Comparable key,
            int pieIndex) {
        String url = this.actionName;
        // Checks whether the action name already has a query string, to choose "?" or "&" as the
        // separator.
        boolean firstParameter = url.indexOf("?") == -1;

        url += (firstParameter ? "?" : "&");
        url += "&" + categoryParameterName + "=" + ApplicationLibrary.encodeQueryValue(key.toString());
        
        // Example: extra parameters {b: "2", a: "1"} append "&a=" and "&b=" with their encoded
        // values, in that order, after the category parameter.
        if(treeMap.size()>0){
        	Iterator iter = treeMap.keySet().iterator();
        	while(iter.hasNext()){
        		String name = (String) iter.next();
        		String value = (String) treeMap.get(name);
        		
        		if(value != null){
        			url += "&"+name+"="+ApplicationLibrary.encodeQueryValue(value);
        		}
        	}
        }
        return url;

    }    
    
}
