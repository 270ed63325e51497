/*
 * Renders text-like fields with a row skeleton, putting the element's escaped text into @VALUE@
 * once, during construction, in the content the parent supplies.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditBaseRowComponent extends ComplexDetailEditTraditionalComponent {

	
	private static final String COMPONENT_NAME= "base-row";
	
	private static final String VALUE= "@VALUE@";
		

	/**
	 * The short constructor uses the "base-row" skeleton. The longer one lets a caller pick
	 * another skeleton name and fills the value the same way.
	 */
	public ComplexDetailEditBaseRowComponent(String moduleName,String componentsPath, Element data,
			String id, Element interfaceItem, Element entityItem, HttpServletRequest request){
		this(moduleName,componentsPath, data,  id,  interfaceItem,  entityItem, request, COMPONENT_NAME);
	}
	
	public ComplexDetailEditBaseRowComponent(String moduleName, String componentsPath,
			Element data, String id, Element interfaceItem, Element entityItem,
			HttpServletRequest request, String componentName) {
		super(moduleName, componentsPath, data, id,
				interfaceItem, entityItem,  request,componentName);
	
	    String theValue=getData().getText();
		// Escaping comes before substitution, so a stored "a<b" is shown as text ("a&lt;b") and
		// not read as markup.
		theValue = escapeHtml(theValue);
		content = content.replace(VALUE, theValue);
	}

	/**
	 * "&" is replaced first, so the entities made by the later steps are not escaped a second
	 * time.
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
