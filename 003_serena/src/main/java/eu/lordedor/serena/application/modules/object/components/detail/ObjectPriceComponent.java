/*
 * Renders a price field from the detail skeleton. The data text is HTML-escaped, formatted as a
 * number with grouping and two decimals, and put into the template with the element name and the
 * label. The label is blanked when the no_label parameter is true, and empty data returns the
 * asEmpty form.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectPriceComponent extends ObjectComponent {
	protected static final String COMPONENT_NAME = "price";
	
	public ObjectPriceComponent(String componentsPath,Element data,String id,Element interfaceItem,Element entityItem,HttpServletRequest request){
		super(componentsPath,data,id,interfaceItem,entityItem,request,COMPONENT_NAME);
	}
	
	
	public String getContent(){
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);
		String theValue = ComponentLibrary.escapeHtml(getData().getText()).replace("\n", "<br />");
		
		if(isEmpty())
			return asEmpty(content);
		
		
		try {
			// For example "1234.5" becomes "1,234.50". Text that does not parse, including
			// multi-line text already turned into <br />, is logged as a warning and shown
			// unchanged.
			Double f = new Double(theValue);
			DecimalFormat currency = new DecimalFormat("#,###.00");
			theValue = currency.format(f);
		}
		catch (Exception e) {
			LogService.getInstance().warn("[ObjectPriceComponent]-> problems in formatting price: "+e);
		}
		content = content.replace("@DATA@", theValue);
		content = content.replace("@NAME@", getData().getName());
		
		//check for label absence
		String label =	ComponentLibrary.getStringParam("detail", getInterfaceItem());
		if(ComponentLibrary.getBooleanParam("no_label", getInterfaceItem())){
			content = content.replace("@LABEL@", "");
		}else{
			content = content.replace("@LABEL@", label);
		}
		
		return content;
	}
}
