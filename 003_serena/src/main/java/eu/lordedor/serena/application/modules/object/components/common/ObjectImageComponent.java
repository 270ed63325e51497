/*
 * Image field that reuses the attachment component, passing "image" to it as the component name.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectImageComponent extends ObjectAttachmentComponent {
	private static final String COMPONENT_NAME = "image";
	
	public ObjectImageComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}
}
