/*
 * Wraps a nested map template. The constructor renders the template at once through the
 * PageComposer, and getContent puts the result into the "container" skeleton in place of
 * @CONTENUTO@.
 */
package eu.lordedor.serena.application.modules.map;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Implementa un componente che corrisponde ad un contenitore.
 * 
 */
public class MapContainerComponent extends OldPageComponent{

	/**
	 * Markup rendered in the constructor; getContent only reads it, so the rendering cost is paid
	 * once, at construction.
	 */
	private String innerContent = "";
	
	public MapContainerComponent(String componentsPath,
							  PageComposer composer,
							  DefaultTemplate template,
							  Element data,
							  String id,
							  Element entityItem,
							  Element interfaceItem,
							  Element entityBean,
							  Element interfaceBean,
							  HttpServletRequest request)throws ComponentCreatorException
	{
		super(componentsPath, data, id, entityItem, interfaceItem, request, "");//per ora come tipo utilizzo la stringa vuota		
		try{
			// Renders with the component id as prefix. A PageComposerException is rewrapped, with
			// its cause, as a ComponentCreatorException, so construction fails rather than leaving
			// the content empty.
			this.innerContent = composer.applyTemplate(id, template, data, request);

		}catch (PageComposerException e) {
			throw new ComponentCreatorException(e.getMessage(), e);
		}
	}

	/**
	 * Implementato. Ritorna al pagecomposer il frammento relativo al componente
	 * contenitore.
	 */
	@Override
	public String getContent() {
		// Fetches the skeleton again on every getContent call.
		String skeleton = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), "container");
		skeleton = skeleton.replace("@CONTENUTO@", this.innerContent);
		return skeleton;
	}
}
