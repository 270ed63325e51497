/*
 * Leaf map component: getContent fetches the "ground" skeleton and replaces every @CONTENUTO@ in
 * it with the text of the data element.
 */
package eu.lordedor.serena.application.modules.map;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class MapGroundComponent extends OldPageComponent{
	
	private static final String COMPONENT_NAME = "ground";
	private static final String VALUE_PARAM = "@CONTENUTO@";
	
	public MapGroundComponent(String componentsPath, Element data,
			String id, Element entityItem, Element interfaceItem,
			HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request,COMPONENT_NAME);//la stringa del tipo del componente e' NON FALSIFICABILE	
	}

	@Override
	public String getContent() {
		String content=ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		// For a data element whose text is Rome, every @CONTENUTO@ slot becomes Rome; empty text
		// leaves the slots blank.
		content=content.replace(VALUE_PARAM, this.getData().getText());
		return content;
	}

}
