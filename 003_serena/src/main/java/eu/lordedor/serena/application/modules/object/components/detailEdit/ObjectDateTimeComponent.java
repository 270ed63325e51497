/*
 * Renders a date-and-time edit row whose skeleton holds a full value, a date-only value, and hour
 * and minute select options. After the usual placeholders and the @TODAY@ substitution, the value
 * is split into a date part and an hh:mm:ss time. The matching hour and minute options are marked
 * selected, and every selection token left for the numbers 0 to 59 is cleared. The full value goes
 * into @VALUE@ and only the date part into @DATA@, both HTML-escaped.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectDateTimeComponent extends ObjectComponent{
	
	
	private static final String COMPONENT_NAME = "date-time";
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String VALUE = "@VALUE@";
	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String CHK_NAME = "@CHK_NAME@";
	private static final String HELP = "@HELP@";

	
	private static final String SELECTED_ORA = "@SELECTED_ORA_@ORA@@";
	private static final String SELECTED_MINUTI = "@SELECTED_MINUTI_@MINUTI@@";
	private static final String DATA = "@DATA@";
	
	
    public ObjectDateTimeComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
        super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
    }

    @Override
    public String getContent() {
        String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
        String label = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
        String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
        String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
        
        if(help != null){
            content = content.replace(HELP, help);
        }else{
            content = content.replace(HELP, "");
        }
        
        if(ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
            content = content.replace(NEEDED, "object-needed");
            content = content.replace(CHK_NOT_NULL, "true");
        }else{
            content = content.replace(NEEDED, "object-optional");
            content = content.replace(CHK_NOT_NULL, "false");
        }

        content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
        content = content.replace(CHK_NAME, name);
        
        // Empty stored text takes the default, which may itself be @TODAY@ and is then resolved
        // below.
        String theValue = getData().getText();
        if (theValue.equals("") && (ComponentLibrary.getStringParam("default", getInterfaceItem()) != null)) {
            theValue = ComponentLibrary.getStringParam("default", getInterfaceItem());
        }
        if(theValue.equals("@TODAY@")) {
            try {
                // The format comes from PersistenceConfiguration here, not
                // ApplicationConfiguration. If it fails, the field is left empty.
                String dateFormat = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT");
                SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);
                theValue = myDateFormat.format(new Date());
            } catch (SerenaException e) {
                LogService.getInstance().warn("[ObjectDateComponent] cannot set default date");
                theValue = "";
            } 
        }
        
        content = content.replace(LABEL, label);
        content = content.replace(NAME, new StringBuilder("INP_").append(name).toString());
        content = content.replace(VALUE, escapeHtml(theValue));
        
        
        
        //Gestione dei campi data, ora e minuti
        String data = "";
        String ora = "";
        String minuti = "";
        
        // For "x 14:30:00" the date part is "x", the hour "14" and the minute "30", so the tokens
        // @SELECTED_ORA_14@ and @SELECTED_MINUTI_30@ become selected="selected"; the seconds are
        // ignored. A value with no space, or with two spaces, gives a part count other than 2 and
        // logs "Formato non supportato". The value "x 14:30" keeps its date part but logs the time
        // warning and selects nothing.
        if(!"".equals(theValue)){
        	String[] parts = theValue.split(" ");
        	if(parts.length==2){
        		data = parts[0];
        		String timeparts[] = parts[1].split(":");
        		if(timeparts.length==3){
        			ora = timeparts[0];
        			minuti = timeparts[1];
        			content = content.replace(SELECTED_ORA.replace("@ORA@", ora), "selected=\"selected\"");
        			content = content.replace(SELECTED_MINUTI.replace("@MINUTI@", minuti), "selected=\"selected\"");
        		}else{
            		LogService.getInstance().warn("[ObjectDateTimeComponent]Errore nel parserizzare l'orario");
            	}
        	}else{
        		LogService.getInstance().warn("[ObjectDateTimeComponent]Formato non supportato");
        	}
        }
        
        //Resetto a default le select rimuovendo i segnaposto rimasti
        for(int i=0;i<=59;i++){
        	content = content.replace(SELECTED_ORA.replace("@ORA@", ""+i),"");
        	content = content.replace(SELECTED_MINUTI.replace("@MINUTI@", ""+i),"");
        }
        
        //Sostituisco la data
        content = content.replace(DATA,escapeHtml(data));
        
        return content;
    }

    /**
     * Returns null for null, and replaces the ampersand first so the entities it adds stay intact.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
