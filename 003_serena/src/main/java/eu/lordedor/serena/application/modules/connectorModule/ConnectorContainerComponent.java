/*
 * Page component that renders its data through the given template when it is constructed, and
 * later places that output into the "container" skeleton at @CONTENUTO@.
 */
package eu.lordedor.serena.application.modules.connectorModule;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ConnectorContainerComponent  extends OldPageComponent {
	private String innerContent = "";
	
	public ConnectorContainerComponent (String componentsPath, PageComposer composer, DefaultTemplate template, Element data,
			String id,
			Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException{
		super(componentsPath, data, id, entityItem, interfaceItem, request, "");		
		try {
			// Rendering happens eagerly, so template errors come out of the constructor as
			// ComponentCreatorException with the cause kept. entityBean and interfaceBean are not
			// used.
			this.innerContent = composer.applyTemplate(id, template, data, request);
		} catch (PageComposerException e) {
			throw new ComponentCreatorException(e.getMessage(), e);
		}
		
	}
	
	public String getContent() {
		// The skeleton is fetched on each call, and every @CONTENUTO@ in it is replaced.
		String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "container");
		skeleton = skeleton.replace("@CONTENUTO@", innerContent);
		return skeleton;
	}
}
