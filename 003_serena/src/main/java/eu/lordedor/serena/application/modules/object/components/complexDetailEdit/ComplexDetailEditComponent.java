/*
 * Abstract base for the complex detail edit fields. Subclasses fill the protected content string,
 * and getContent then inserts the error class and message taken from the data element's error
 * attribute. doReplacement fills the label, name, help, required markers and check parameters from
 * the interface and entity items. getModuleName falls back to "object" when no module name is set.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public abstract class ComplexDetailEditComponent extends OldPageComponent{

	/**
	 * Filled by subclasses; getContent reads it and writes the error placeholders back into it.
	 */
	protected String content;
	private static final String DEFAULT_MODULE_NAME="object";
	
	private static final String ERROR_TAG="@ERROR@";
	private static final String ERROR_MESSAGE_TAG = "@ERROR_MESSAGE@";
	private static final String ERROR_CSS_CLASS = "error";
	private static final String LABEL="@LABEL@";
	private static final String NAME="@NAME@";
	private static final String NEEDED="@NEEDED@";
	private static final String CHK_TYPE="@CHK_TYPE@";
	private static final String CHK_NOT_NULL="@CHK_NOT_NULL@";
	private static final String CHK_NAME="@CHK_NAME@";
	
	private static final String HELP="@HELP@";
		
	public ComplexDetailEditComponent(String moduleName, String componentsPath,
			Element data, String id, Element interfaceItem, Element entityItem, 
			HttpServletRequest request,String componentName) {
		super(moduleName, componentsPath, data, id,
				interfaceItem, entityItem,  request,componentName);
	}
	
	
			protected String doReplacement(String content, String id) {
				String label= ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
				String name= ComponentLibrary.getStringParam("name", getInterfaceItem());
				String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
				if(help!=null)
					content= content.replace(HELP, help);
				else
					content= content.replace(HELP, "");

				// A needed field gets the object-needed class and "true" for the not-null check;
				// any other field gets object-optional and "false".
				if (ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
					content= content.replace(NEEDED, "object-needed");
					content= content.replace(CHK_NOT_NULL, "true");
				} else {
					content= content.replace(NEEDED, "object-optional");
					content= content.replace(CHK_NOT_NULL, "false");
				}
				
				if(help!=null)
					content= content.replace(HELP, help);
				else
					content= content.replace(HELP, "");

				content= content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
				content= content.replace(CHK_NAME, name);
				content= content.replace(LABEL, label);
				content= content.replace(NAME, id);

				
				return content;
			}
			
				
			@Override
			protected String getModuleName() {
				
				String ret= super.getModuleName();
				// If the parent returns an empty module name, "object" is used instead.
				if (ret.length()==0)
					ret=DEFAULT_MODULE_NAME;
				return ret;
			}
			
	@Override
	public String getContent() {
		// Without an error attribute, both the class and the message are empty. With one, the
		// class is "error" and the message is escaped, so a message like "a<b" shows as text.
		String error_msg=getData().attributeValue("error");
		String errorClass= "";
		if(error_msg==null) {
			error_msg = "";
		} else {
			errorClass = ERROR_CSS_CLASS; 
			error_msg = error_msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&#39;");
		}
		content=content.replace(ERROR_TAG, errorClass );
		content=content.replace(ERROR_MESSAGE_TAG, error_msg);
		return content;
	}

}
