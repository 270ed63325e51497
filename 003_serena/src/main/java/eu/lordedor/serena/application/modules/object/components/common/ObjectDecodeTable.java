/*
 * Builds an HTML grid crossing two decode classes, all inside its constructor. Rows are the values
 * of decode_x and columns the values of decode_y. Each cell shows the value stored in the record
 * data for that pair, or "0" by default. Both classes are queried through the data layer, and the
 * cells are then filled from data children that carry x, y and value. The row, header and cell
 * skeletons are assembled into the table skeleton. getContent returns the stored result, which
 * stays empty if either query fails.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ObjectDecodeTable extends
		ObjectComponent {

	/**
	 * Set only at the end of the constructor, so it stays empty when construction returns early.
	 */
	private String content = "";
	
	private static final String TABLE_COMPONENT = "decodeTable";
	private static final String TABLE_ROW_COMPONENT = "decodeTable_row";
	private static final String TABLE_HEADER_COMPONENT = "decodeTable_header";
	private static final String TABLE_CELL_COMPONENT = "decodeTable_cell";
	
	
	private static final String ID_DECODE_CLS = "@ID_DECODE_CLS@";
	
	private static final String QUERY_DECODE_VAL_SKELETON =  "<serena>" +
			"\t<session>fake</session>" +
			"\t<service name=\"get\">" +
			"\t\t<_system_decode operation=\"select\" target=\"?\" target-levels=\"1\" order-by=\"sd_description\">" +
			"\t\t\t<condition>" +
			"\t\t\t\t<sd_class>"+ID_DECODE_CLS+"</sd_class>" +
			"\t\t\t</condition>" +
			"\t\t\t<ID/>" +
			"\t\t\t<sd_description/>" +
			"\t\t</_system_decode>" +
			"\t</service>" +
			"</serena>";

	/**
	 * Child element names that populateMatrix reads from each data entry.
	 */
	public static final String X_COORD = "x";
	public static final String Y_COORD = "y";
	public static final String VALUE = "value";
	public static final String SYSTEM_DECODE_PAIR = "_system_decode_pair"; 
	
	public ObjectDecodeTable(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, ""); 
		
		/*
		 * Creo una matrice indicizzata per coppie di coordinate (x, y)
		 */
		
		TreeMap<String, TreeMap> x_coord = new TreeMap<String,TreeMap>();
		TreeMap<String, String> x_headers = new TreeMap<String, String>();
		TreeMap<String, String> y_headers = new TreeMap<String, String>();
		
		String decodeClassX = interfaceItem.elementText("decode_x");
		String decodeClassY = interfaceItem.elementText("decode_y");
		
		Document queryY,queryX=null;
		Document xmlX=null,xmlY = null;
		try {
			// Y is queried first. Any failure is printed and leaves the later documents null.
			queryY = DocumentHelper.parseText(QUERY_DECODE_VAL_SKELETON.replace(ID_DECODE_CLS, decodeClassY));
			xmlY = ApplicationLibrary.getData(queryY,request);
			queryX = DocumentHelper.parseText(QUERY_DECODE_VAL_SKELETON.replace(ID_DECODE_CLS, decodeClassX));
			xmlX = ApplicationLibrary.getData(queryX,request);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (PermissionException e) {
			e.printStackTrace();
		} catch (DataManagerException e) {
			e.printStackTrace();
		}
		// Without both sets of decode values no grid can be built, so content stays empty.
		if (xmlX == null || xmlY == null) {
			return;
		}
		
		// "//ID" selects every ID in the response, and each label is read from that ID's sibling
		// sd_description.
		for(Object obj:xmlX.selectNodes("//ID")) {
			Element x = (Element)obj;
			x_headers.put(x.getText(), x.selectSingleNode("../sd_description").getText());
			// Each row gets a fresh map with every y ID set to "0", so unmatched cells show 0.
			// y_headers is refilled on every row with the same entries.
			TreeMap<String, String> y_coord = new TreeMap<String,String>();
			for(Object o2: xmlY.selectNodes("//ID")) {
				Element y = (Element)o2;
				y_coord.put(y.getText(), "0");
				y_headers.put(y.getText(), y.selectSingleNode("../sd_description").getText());
			}
			x_coord.put(x.getText(), y_coord);
		}
				
	
		// Runs after the full grid exists, so data entries that name an unknown x ID change
		// nothing.
		populateMatrix(x_coord, data);
	
		/*
		 * Leggo lo skeleton della table e lo riempio
		 */
		
        String tabella_SKELETON = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_COMPONENT);
        String header_SKELETON = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_HEADER_COMPONENT);
        String riga_SKELETON  = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_ROW_COMPONENT);
        String cella_SKELETON  = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_CELL_COMPONENT);
        
        String headers="";
        // A blank first header sits above the row-label column. The other headers follow y ID
        // order, because y_headers is a TreeMap with the same keys as each row.
        headers+=header_SKELETON.replace("@LABEL@", "");
        for(String h:y_headers.values()) {
        	headers+=header_SKELETON.replace("@LABEL@", escapeHtml(h));
        }
        
        tabella_SKELETON=tabella_SKELETON.replace("@HEADERS@", headers);
        
        String contenutoTabella="";
        
        for(String x_co:x_coord.keySet()) {
        	// Row order follows x_coord's sorted keys, and the label is looked up by the same x
        	// ID.
        	String riga = riga_SKELETON.replace("@LABEL@", escapeHtml(x_headers.get(x_co)));
        	String contenutoRiga="";
        	TreeMap<String, String> y_coord = x_coord.get(x_co);
        	for(String y_co:y_coord.keySet()) {
        		String cella = cella_SKELETON.replace("@DATA@", escapeHtml(y_coord.get(y_co)));
        		// The cell ID joins the entity's xml name, the x ID, the y ID and the "to" value
        		// with "||", as in "TAB_pairs||3||7||target".
        		cella = cella.replace("@ID@","TAB_"+entityItem.element("xml").elementText("name")+"||"+x_co+"||"+y_co+"||"+entityItem.elementText("to"));
        		contenutoRiga+=cella;
        	}
        	riga = riga.replace("@CELLS@", contenutoRiga);
        	contenutoTabella+=riga;
        }
        
        tabella_SKELETON = tabella_SKELETON.replace("@CONTENT@", contenutoTabella);
        
        content = tabella_SKELETON;

	}

	private void populateMatrix(TreeMap<String,TreeMap> x_coord,Element data) {
		for(Element d: data.elements()) {
			String xc = d.elementText(X_COORD);
			String yc = d.elementText(Y_COORD);
			String value = d.elementText(VALUE);
			
			// An entry missing x, y or value is reported on standard output and skipped.
			if( xc!=null && yc!=null && value!=null ) {
				TreeMap<String, Object> y_coord = x_coord.get(xc);
				// An x value with no row in the grid is ignored without any message.
				if (y_coord != null) {
					y_coord.put(yc, value);
				}
			} else {
				System.out.println("Errore "+SYSTEM_DECODE_PAIR+" senza content");
			}
		}
	}
	
	/**
	 * Escapes the five HTML-special characters; a null input is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the HTML built at construction and does no further work per call.
	 */
	@Override
	public String getContent() {
		return content;
	}
}
