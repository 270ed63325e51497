/*
 * Detail component for many-to-many links whose getContent always returns an empty string, so it
 * renders nothing; the constructor passes every argument, including the caller-supplied component
 * name, to the superclass.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
* ObjectPreloadedLinkM_NComponent class
* <p>
* Component
*/
public class ObjectPreloadedLinkM_NComponent extends ObjectComponent {
	
	public ObjectPreloadedLinkM_NComponent(String componentsPath, Element data, String id, Element interfaceItem,Element entityItem, HttpServletRequest request, String componentName) {

		super(componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}
	
	public String getContent() {
		return "";
	}

}
