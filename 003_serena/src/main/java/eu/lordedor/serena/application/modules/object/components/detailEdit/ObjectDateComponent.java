/*
 * Renders a date edit row. The date skeleton's placeholders receive the help text, required
 * markers, validation type and name, the label, the INP_ name and the HTML-escaped value. The
 * value is the stored text, or the default when the stored text is empty. The special value
 * @TODAY@ is turned into the current date, formatted with the INTERFACE_DATE_FORMAT application
 * parameter.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectDateComponent extends ObjectComponent
{
	private static final String COMPONENT_NAME = "date";
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String VALUE = "@VALUE@";
	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String CHK_NAME = "@CHK_NAME@";
	private static final String HELP = "@HELP@";
	
	public ObjectDateComponent(
			String componentsPath, 
			Element data, 
			String id,
			Element interfaceItem, 
			Element entityItem,
			HttpServletRequest request
		)
	{
		super(componentsPath, data, id, interfaceItem, entityItem, request,
				COMPONENT_NAME);
	}

	@Override
	public String getContent()
	{
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		String label = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		
		if(help != null){
			content = content.replace(HELP, help);
		}else{
			content = content.replace(HELP, "");
		}
		
		// Required fields get "really-true" when they are also marked list_active_field, and
		// "true" otherwise; optional ones get "false".
		if(ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
			content = content.replace(NEEDED, "object-needed");
			if(ComponentLibrary.getBooleanParam("list_active_field", getInterfaceItem())) {
				content = content.replace(CHK_NOT_NULL, "really-true");
			}else{ 
				content = content.replace(CHK_NOT_NULL, "true");
			}
		}else{
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}

		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
		content = content.replace(CHK_NAME, name);
		
		String theValue = getData().getText();
		// A default is read only for an exactly empty stored value, so a stored value made only of
		// spaces is kept as it is.
		if (theValue.equals("") && (ComponentLibrary.getStringParam("default", getInterfaceItem()) != null)) {
			theValue = ComponentLibrary.getStringParam("default", getInterfaceItem());
		}
		// This checks the value after the default has been applied, so a stored "@TODAY@" is
		// replaced as well. If the format cannot be read, a warning is logged and the field is
		// left empty.
		if(theValue.equals("@TODAY@")) {
			try {
				String dateFormat = ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
				// The configured pattern goes straight to SimpleDateFormat, so the output follows
				// its pattern letters: "dd/MM/yyyy" yields a two-digit day and month and a
				// four-digit year, separated by slashes.
				SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);
				theValue = myDateFormat.format(new Date());
			} catch (SerenaException e) {
				LogService.getInstance().warn("[ObjectDateComponent] cannot set default date");
				theValue = "";
			} 
		}
		
		content = content.replace(LABEL, label);
		content = content.replace(NAME, new StringBuilder("INP_").append(name).toString());
		// Escaping happens at insertion, after @TODAY@ has been resolved, so stored, default and
		// generated dates all pass through it.
		content = content.replace(VALUE, escapeHtml(theValue));
		
		return content;
	}

	/**
	 * Escapes the ampersand first, so the entities it adds are not escaped twice; null passes
	 * through as null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
