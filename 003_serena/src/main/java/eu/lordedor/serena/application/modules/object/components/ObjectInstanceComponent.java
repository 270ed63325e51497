/*
 * Renders one object instance at construction time by running the page composer on the given
 * template and data, and keeps the resulting markup for getContent. The edit-check constructor
 * first wraps the template in an ActiveTemplate. It publishes the EDIT block only when the current
 * user has write access to the instance, so callers that pass true get the edit controls only on
 * writable instances.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectInstanceComponent extends ObjectComponent
	{
	/**
	 * Name of the template block that holds the edit controls.
	 */
	private static final String TPL_EDIT_BLOCK = "EDIT";
	private String innerContent;

	public ObjectInstanceComponent(String componentsPath, PageComposer composer, DefaultTemplate template, Element data, String id, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request,
			boolean editCheck) throws ComponentCreatorException
		{
		super(componentsPath, data, id, entityItem, interfaceItem, request, "");
		try
			{
			ActiveTemplate tpl = new ActiveTemplate(template);
			// When editCheck is false, the EDIT block stays unpublished.
			if (editCheck)
				{
				// Write access is checked for the user of the current request against the data
				// element and its element name.
				if(new PermissionsHandler(ApplicationLibrary.retrieveCurrentUser(request)).instanceWriteAccessCheck(data,data.getName()))
					{
					tpl.publishBlock( TPL_EDIT_BLOCK );
					}				
				}
			// publish() runs whether or not the EDIT block was published, and before the template
			// is applied.
			tpl.publish();
			innerContent = composer.applyTemplate(id, tpl, data, request);
			} 
		catch (PageComposerException e)
			{
			// A composer failure is printed and rethrown with an empty message, so the cause
			// appears only in the printed stack trace.
			e.printStackTrace();
			throw new ComponentCreatorException("");
			}
		}


	public ObjectInstanceComponent(String componentsPath, PageComposer composer, DefaultTemplate template, Element data, String id, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request)
			throws ComponentCreatorException
		{
		super(componentsPath, data, id, entityItem, interfaceItem, request, "");
		try
			{
			innerContent = composer.applyTemplate(id, template, data, request);
			} 
		catch (PageComposerException e)
			{
			e.printStackTrace();
			throw new ComponentCreatorException("");
			}
		}

	@Override
	public String getContent()
		{
		// Markup computed in the constructor; nothing is rendered here.
		return innerContent;
		}

	}
