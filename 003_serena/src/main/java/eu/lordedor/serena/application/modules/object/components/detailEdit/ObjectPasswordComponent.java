/*
 * Renders a password field on a detail-edit page. All behaviour comes from ObjectBaseRowComponent;
 * this class only passes it the password skeleton name.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectPasswordComponent extends ObjectBaseRowComponent {

	private static final String COMPONENT_NAME = "password";

	public ObjectPasswordComponent(String componentsPath, Element data, String id,
						Element interfaceItem, Element entityItem, HttpServletRequest request) {

		super(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}
}
