/*
 * Wraps a nested object in the "container" skeleton. The constructor renders the inner content
 * once through the page composer's template and stores it, and getContent later substitutes that
 * stored text into the skeleton.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Componente di default in caso di oggetti contenitori
 * usato per listare gli attributi dell'oggetto 
 */
public class ObjectContainerComponent extends ObjectComponent
{
	//variabili interne
	private String innerContent;
	
	public ObjectContainerComponent(final String componentsPath, PageComposer composer, DefaultTemplate template, final Element data, final String id, final Element entityItem, final Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException
	{
		super(componentsPath,data,id, entityItem, interfaceItem, request, "");
		innerContent = "";
		
		try
		{
			// Rendering happens at construction time, so a composer failure surfaces as a
			// ComponentCreatorException carrying the localized message, not when getContent is
			// called.
			innerContent = composer.applyTemplate(id, template, data, request);
		}
		
		catch(PageComposerException e)
		{
			throw new ComponentCreatorException(e.getLocalizedMessage());
		}
	}

	public String getContent()
	{
		String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "container");
		
		// Every "@CONTENUTO@" token in the skeleton is replaced; if the skeleton has none, the
		// inner content does not appear.
		skeleton = skeleton.replace("@CONTENUTO@", innerContent);
		return skeleton;
	}
}
