/*
 * Detail-page form of the shared XPath-defined link component, which only sets the skeleton name
 * to "base-row" and passes its constructor arguments unchanged.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectXPathDefinedLinkComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectXPathDefinedLinkComponent{
	
	/*
	 * Redefinition of the overloadable methods.
	 */
	@Override
	public String getComponentName(){
		return "base-row";
	}
	
	/*
	 * Constructor
	 */
	public ObjectXPathDefinedLinkComponent (String componentsPath,Element data,String id,Element interfaceItem,Element entityItem,HttpServletRequest request){
		super(componentsPath,data,id,interfaceItem,entityItem,request);
	}
}
