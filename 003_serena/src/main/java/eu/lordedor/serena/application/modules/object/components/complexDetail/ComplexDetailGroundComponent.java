/*
 * Renders the ground-level row of a complex detail by building a
 * ComplexDetailObjectBaseRowComponent from the same data, id and items. The row's output is stored
 * in the constructor, and getContent returns that stored text.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetail;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailGroundComponent extends OldPageComponent {

	String content = "";

	public ComplexDetailGroundComponent(String module, String componentsPath,
	        Element data, String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) {

		super(module, componentsPath, data, prefissoId, interfaceItem, entityItem, request, "");

		// get the type
		ComponentLibrary.getIntParam("type", entityItem);

		OldPageComponent result = new ComplexDetailObjectBaseRowComponent(
		        getComponentsPath(), data, prefissoId, interfaceItem,
		        entityItem, request);

		// The content is computed once here, so later changes to the data element are not
		// reflected.
		content = result.getContent();

	}

	@Override
	public String getContent() {
		return content;
	}

}
