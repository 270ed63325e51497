/*
 * Chooses the renderer for a single field from the entity item's integer "type" and keeps the HTML
 * it produces. As written, every field ends up as a DecodeBooleanComponent.
 */
package eu.lordedor.serena.application.modules.object.components.selector.decode;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class DecodeGroundComponent extends ObjectComponent {

	String content = "";

	public DecodeGroundComponent(String componentsPath, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request) {
		super(componentsPath, data, prefissoId, interfaceItem,
				entityItem, request, "");

		int type = ComponentLibrary.getIntParam("type", entityItem);

		OldPageComponent c = null;

		// every type is rendered as a boolean flag
		switch (type) {
		default: 
		// Because default falls through into this case, c is set for every type, so the getContent
		// call below never meets a null.
		case ConstantsEntityBean.CAMPO_DECODIFICAN_M: c = new DecodeBooleanComponent(getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request); 

		}


		content = c.getContent();

	}
	@Override
	public String getContent() {
		return content;
	}

}
