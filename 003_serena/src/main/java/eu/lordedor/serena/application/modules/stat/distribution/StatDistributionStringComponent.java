/*
 * Renders a string element through the "string" skeleton, filling in a label, the component id and
 * the id of the parent component.
 */
package eu.lordedor.serena.application.modules.stat.distribution;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Specific component for the element string. 
 */
public class StatDistributionStringComponent extends ObjectComponent {
	
	private static final String COMPONENT_NAME = "string";
	
	private static final String VALUE_PARAM = "@CONTENUTO@";
	private static final String ID_PARAM = "@ID@";
	private static final String PARENT_ID_PARAM = "@PARENT_ID@";
	
	public StatDistributionStringComponent(String componentsPath,
			Element data , String id, Element interfaceItem,
			Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem,request,
				COMPONENT_NAME);
		
	}
	
	@Override
	public String getContent(){
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);
		// The label is inserted first, so @ID@ or @PARENT_ID@ text inside it is replaced as well.
		content = content.replace(VALUE_PARAM, retriveDetailLabel(getData().getName()));
		content = content.replace(ID_PARAM, getId());
		// The parent id is everything before the last dot of this id, e.g. "form.row.3" gives
		// "form.row"; the id must contain a dot, because lastIndexOf otherwise returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		content = content.replace(PARENT_ID_PARAM, getId().substring(0, getId().lastIndexOf(".")));
		return content;
	}
	
	/**
	 * Uses the interface item's "detail" text as the label and falls back to the data element's
	 * name when dom4j finds no such child.
	 */
	private String retriveDetailLabel(String name) {
	    String ret =  getInterfaceItem().elementText("detail");
	    if (ret == null) return name;
        return ret;
    }

}
