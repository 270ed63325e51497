/*
 * Renders a section heading: the section skeleton with its label taken from the interface item's
 * detail parameter and its name from the data element.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * ObjectSectionComponent class
 * <p>
 * Component
 */
public class ObjectSectionComponent extends ObjectComponent {
	
	private static final String COMPONENT_NAME = "section";
	private static final String LABEL = "@LABEL@";
	
	public ObjectSectionComponent (String componentsPath, Element data, String id, Element interfaceItem,Element entityItem,HttpServletRequest request){
		super(componentsPath, data, id, interfaceItem, entityItem, request,COMPONENT_NAME);
	}
	
	
	public String getContent()
	{
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		// The data text is not read, so the section output depends only on the configuration and
		// the element name.
		content = content.replace(LABEL, label);
		content = content.replace("@NAME@", getData().getName());
		return content;
	}
}
