/*
 * Builds an HTML cross table whose rows come from the decode class named in decode_x and whose
 * columns come from decode_y, both read from the interface element. The constructor queries each
 * class's decode records and seeds every row with a zero for every column. It then overwrites
 * cells from the pairs under xml through populateMatrix and fills the decodeTable skeletons: row
 * and table skeletons get one cell slot per column plus the label column, headers are the column
 * descriptions, and each cell carries its value and an identifier. getContent only returns the
 * stored result.
 */
package eu.lordedor.serena.application.modules.report.components;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReportDecodeTable extends OldPageComponent {

	/**
	 * Stays empty when either decode query fails, so getContent then returns an empty string.
	 */
	private String content = "";

	private static final String TABLE_COMPONENT = "decodeTable";
	private static final String TABLE_ROW_COMPONENT = "decodeTable_row";
	private static final String TABLE_HEADER_COMPONENT = "decodeTable_header";
	private static final String TABLE_CELL_COMPONENT = "decodeTable_cell";
	/**
	 * Placeholder in the query skeleton, replaced with the decode class id before parsing.
	 */
	private static final String ID_DECODE_CLS = "@ID_DECODE_CLS@";

	// query per recuperare le informazioni sul decode
	private static final String QUERY_DECODE_VAL_SKELETON = "<serena>" +
			"\t<session>fake</session>" +
			"\t<service name=\"get\">" +
			"\t\t<_system_decode operation=\"select\" target=\"?\" target-levels=\"1\" order-by=\"sd_description\">" +
			"\t\t\t<condition>" +
			"\t\t\t\t<sd_class>@ID_DECODE_CLS@</sd_class>" +
			"\t\t\t</condition>" + 
			"\t\t\t<ID/>" +
			"\t\t\t<sd_description/>" +
			"\t\t</_system_decode>" +
			"\t</service>" +
			"</serena>";

	public static final String X_COORD = "x";
	public static final String Y_COORD = "y";
	public static final String VALUE = "value";	
	
	public static final String SYSTEM_DECODE_PAIR = "_system_decode_pair";
	
	public ReportDecodeTable(String componentsPath, Element xml,
			String objectName, Element interfaceElement, Element config, 
			HttpServletRequest request)  {
		super(componentsPath,xml, objectName, interfaceElement, config, request, "");
		
		// Maps row ID to (column ID to cell value); TreeMap ordering means rows and cells follow
		// the ID text, e.g. "10" before "9", not the sd_description order the query asks for.
		TreeMap<String, TreeMap> x_coord= new TreeMap<String, TreeMap>(); 
		TreeMap<String, String> x_headers= new TreeMap<String, String>();
		// Maps column ID to description; header order matches cell order because both iterate the
		// same ID keys.
		TreeMap<String, String> y_headers= new TreeMap<String, String>();
		//Leggo il valore del decode X
		String decodeClassX = interfaceElement.elementText("decode_x");
		String decodeClassY = interfaceElement.elementText("decode_y");	
	
		
		Document xmlX = null;
		Document xmlY = null;
		try{
			// Each query is built by substituting the class id into the skeleton and run through
			// ApplicationLibrary with this request; any parse, permission or data failure is only
			// printed.
			Document queryX = DocumentHelper.parseText(QUERY_DECODE_VAL_SKELETON.replace(ID_DECODE_CLS, decodeClassX));
			xmlX = ApplicationLibrary.getData(queryX, request);
			Document queryY = DocumentHelper.parseText(QUERY_DECODE_VAL_SKELETON.replace(ID_DECODE_CLS, decodeClassY));
			xmlY = ApplicationLibrary.getData(queryY, request);
			
		} catch (DocumentException e1) {
			e1.printStackTrace();
		} catch (PermissionException e1) {
			e1.printStackTrace();
		} catch (DataManagerException e1) {
			e1.printStackTrace();
		}
		if (xmlX == null || xmlY == null) {
			return;
		}
		
		// Each ID element is one decode record, and its sibling sd_description gives the label.
		// The column set is rebuilt for every row, so each row starts with the same zero-filled
		// cells; with no decode_x records, neither rows nor column headers are produced.
		for(Element x : (List<Element>)(List) xmlX.selectNodes("//ID")){
			x_headers.put(x.getText(), x.selectSingleNode("../sd_description").getText());
			 TreeMap<String, String> y_coord= new TreeMap<String, String>();
			for(Element y : (List<Element>)(List) xmlY.selectNodes("//ID")){
				y_coord.put(y.getText(), "0");
				y_headers.put(y.getText(), y.selectSingleNode("../sd_description").getText());
			}		
			x_coord.put(x.getText(), y_coord);
		}
		
		
		// Must run after seeding, because only rows already present accept values.
		populateMatrix(x_coord,xml);
		
		
		String tabella_SKELETON= ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_COMPONENT);
		String header_SKELETON = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_HEADER_COMPONENT);
		String riga_SKELETON = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_ROW_COMPONENT);
		String cella_SKELETON = ComponentLibrary.getComponentSkeleton(componentsPath, TABLE_CELL_COMPONENT);
	
		// Counts the columns plus the leading label column; with two decode_y records this is 3.
		int rowLenght= y_headers.size()+1;
		
//	---riga/tabella--------------------------------------------------------------------------------
		/*
		 * Creo l'ActiveTemplate che mi servirà per istanziare i blocchi
		 */
		ActiveTemplate skelTemplate=new ActiveTemplate(riga_SKELETON);
		String bloccoCellBefore=skelTemplate.getBlockContent("CELLS_BEFORE");
		//Per ogni cella presente nel prefisso (quindi ogni colonna della riga) istanzio il blocco CELLS_BEFORE
		for(int i=0;i<rowLenght;i++) {
			// Adds rowLenght copies of the block with @ID_CELL@ numbered from 1, e.g. 1, 2, 3 for
			// three columns.
			skelTemplate.insertBeforeBlock(bloccoCellBefore.replace("@ID_CELL@", (i+1)+""), "CELLS_BEFORE");
		}
		String bloccoCellAfter=skelTemplate.getBlockContent("CELLS_AFTER");
		//Per ogni cella presente nel suffisso (quindi ogni colonna della riga) istanzio il blocco CELLS_AFTER
		for(int i=0;i<rowLenght;i++) {
			skelTemplate.insertBeforeBlock(bloccoCellAfter.replace("@ID_CELL@", (i+1)+""), "CELLS_AFTER");
		}
		skelTemplate.publish();
		riga_SKELETON=skelTemplate.getContenuto();
		
//	---tabella-------------------------------------------------------------------------------------		
		
		// istanzio il blocco prefisso e il blocco suffisso del template
		skelTemplate=new ActiveTemplate(tabella_SKELETON);
		// The same expansion on the table skeleton, so its cell slots match the row skeleton's
		// count.
		bloccoCellBefore=skelTemplate.getBlockContent("CELLS_BEFORE");
		//Per ogni cella presente nel prefisso (quindi ogni colonna della riga) istanzio il blocco CELLS_BEFORE
		for(int i=0;i<rowLenght;i++) {
			skelTemplate.insertBeforeBlock(bloccoCellBefore.replace("@ID_CELL@", (i+1)+""), "CELLS_BEFORE");
		}
		bloccoCellAfter=skelTemplate.getBlockContent("CELLS_AFTER");
		//Per ogni cella presente nel suffisso (quindi ogni colonna della riga) istanzio il blocco CELLS_AFTER
		for(int i=0;i<rowLenght;i++) {
			skelTemplate.insertBeforeBlock(bloccoCellAfter.replace("@ID_CELL@", (i+1)+""), "CELLS_AFTER");
		}
		skelTemplate.publish();
		tabella_SKELETON=skelTemplate.getContenuto();
		
		
//	---header-------------------------------------------------------------------------------------	
		String headers="";
	
		//Creo un header vuoto
		headers+=header_SKELETON.replace("@LABEL@", "")+" ";
		// After the blank header for the label column, adds one header per column description in
		// ID order.
		for(String h:y_headers.values()) {
			headers+=header_SKELETON.replace("@LABEL@", h)+" ";
		}
		tabella_SKELETON=tabella_SKELETON.replace("@HEADERS@", headers);

//	---content riga/cella-------------------------------------------------------------------------	
		
		String contenutoTabella="";
		for (String x_co : x_coord.keySet()) {
			String riga= riga_SKELETON.replace("@LABEL@", x_headers.get(x_co));
			String contenutoRiga = "";
			TreeMap<String, String> y_coord= x_coord.get(x_co);
			for (String y_co : y_coord.keySet()) {
				String cella= cella_SKELETON.replace("@DATA@", y_coord.get(y_co))+" ";
				// The identifier joins the config's xml name, row ID, column ID and the to value,
				// e.g. TAB_sales||1||10||t for name sales, row 1, column 10, to t.
				cella=cella.replace("@ID@", "TAB_"+config.element("xml").elementText("name")+"||"+x_co+"||"+y_co+"||"+config.elementText("to"));
				contenutoRiga+=cella;
			}
			riga=riga.replace("@CELLS@", contenutoRiga);
			contenutoTabella+=riga;
		}

//	----------------------------------------------------------------------------------------------
		tabella_SKELETON=tabella_SKELETON.replace("@CONTENT@", contenutoTabella);
	
		content=tabella_SKELETON;
	}
	
	
	/**
	 * Each child of smp_data must carry x, y and value; otherwise it is skipped with a console
	 * message. An x that is not a row seeded from decode_x is skipped. A y outside decode_y adds
	 * an extra cell to that row only.
	 */
	private void populateMatrix(TreeMap<String, TreeMap> matrix, Element smp_data) {
        // Pairs are applied in document order, so a later pair with the same x and y overwrites an
        // earlier value.
        for (Element node : smp_data.elements()) {

            String xc = node.elementText(X_COORD);
            String yc = node.elementText(Y_COORD);
            String value = node.elementText(VALUE);
            
            if (xc != null && yc != null && value != null){
                TreeMap<String, String> y_matrix = matrix.get(xc);
                if (y_matrix != null) {
                    y_matrix.put(yc,value);
                }
            } else {
                System.out.println("Errore system_decode_pair senza content");
            }
        }
    }
	
	 
	 /**
	  * Returns the table built in the constructor, or an empty string if a decode query failed.
	  */
	 public String getContent() {
		return this.content;
	 }
	
}
