/*
 * Params for a component that composes its own template. It copies every field of an existing
 * ComponentParams and adds the template text, initially "".
 */
package eu.lordedor.serena.presentation.components;

import org.dom4j.Element;

/**
 * Parametri di un componente che compone a sua volta un template (MetaTemplateComponent).
 */
public class RecursiveComponentParams extends ComponentParams {

	private String templateContent = "";

	/**
	 * Copy constructor: changes here leave the source params untouched.
	 */
	public RecursiveComponentParams(ComponentParams p) {
		super(p.getDefaultModuleName(), p.getModuleName(), p.getMethodName(), p.getClassName(), p.getData(), p.getComponentId(), p.getEntityItem(),
				p.getInterfaceItem(), p.getRequest());
	}

	public void setData(Element data) {
		// Writes the inherited field, so later getData calls return the new element.
		this.data = data;
	}

	public String getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(String templateContent) {
		this.templateContent = templateContent;
	}
}
