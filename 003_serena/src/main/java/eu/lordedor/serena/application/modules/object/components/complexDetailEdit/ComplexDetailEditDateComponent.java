/*
 * Renders a date field whose value is the data text or its default, escaped into @VALUE@. A value
 * equal to the @TODAY@ marker is replaced by the current date in the configured interface format.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditDateComponent extends ComplexDetailEditTraditionalComponent{
	
	private static final String COMPONENT_NAME= "date";
	private static final String VALUE= "@VALUE@";
	private static final String TODAY= "@TODAY@";
	
	public ComplexDetailEditDateComponent(String moduleName, String componentsPath,
			Element data, String id, Element interfaceItem, Element entityItem, 
			HttpServletRequest request){
		super(moduleName, componentsPath, data,  id,  interfaceItem,  entityItem, request, COMPONENT_NAME);
		
		String theValue = getDataValueOrDefault();	
		content = content.replace(VALUE, escapeHtml(theValue));
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	@Override
	protected String getDataValueOrDefault() {
		String ret=super.getDataValueOrDefault();
		// Only an exact match of the marker triggers this; any other text passes through
		// unchanged.
		if (ret.equals(TODAY)){
				try {
					String dateFormat = ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
					SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);
					ret = myDateFormat.format(new Date());
				} catch (SerenaException e) {
					LogService.getInstance().warn("[ObjectDateComponent] cannot set default date");
					ret = "";
				}	
		}
		return ret;
	}
	
	
}
