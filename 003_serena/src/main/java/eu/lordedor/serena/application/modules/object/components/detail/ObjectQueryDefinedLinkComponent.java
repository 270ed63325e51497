/*
 * Detail-page form of the shared query-defined link component, which differs only in using the
 * "base-row" skeleton and "detail" as the value of myMethodPARAM.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectQueryDefinedLinkComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectQueryDefinedLinkComponent{
	@Override
	public String getComponentName(){
		return "base-row";
	}
	
	@Override
	public String myMethodPARAM(){
		return "detail";
	}
	
	public ObjectQueryDefinedLinkComponent (String componentsPath,Element data,String id,Element interfaceItem,Element entityItem,HttpServletRequest request){
		super(componentsPath,data,id,interfaceItem,entityItem,request);
	}

}
