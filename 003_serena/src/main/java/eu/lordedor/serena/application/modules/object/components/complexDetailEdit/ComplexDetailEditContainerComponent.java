/*
 * Builds a linked field as a container. The template renders the existing linked data as the inner
 * content, an add button is set up from the field's link type, and both go into the "container"
 * skeleton under the given id prefix. All of this work happens in the constructor, and getContent
 * returns the stored string.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditContainerComponent extends ComplexDetailEditComponent{
	private static final String COMPONENT_NAME = "container";

	private static final String PREFISSO_ID_PARAM ="@PREFISSOID@";
	private static final String ADD_BUTTON_PARAM = "@ADD_BUTTON@";
	private static final String INNER_CONTENT_PARAM = "@CONTENUTO@";
	
	/**
	 * A separate field from the inherited content; getContent here returns it directly, without
	 * the parent's error substitution.
	 */
	private String content="";
	
	public ComplexDetailEditContainerComponent(
			String moduleName, String componentsPath,
			PageComposer composer, DefaultTemplate template,
			Element data, String id,
			Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		
		
		super(moduleName, 
				componentsPath,
				data, 
				id, 
				interfaceItem, 
				entityItem, 
				request,COMPONENT_NAME);
		try{
			// The inner HTML is rendered first. A PageComposerException here or later is rethrown
			// as a ComponentCreatorException that keeps only the message.
			String theInnerContent=composer.applyTemplate(id, template, data, request);

			String localContent=ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);
			localContent=localContent.replace(PREFISSO_ID_PARAM,  id);

			int type = ComponentLibrary.getIntParam("type", entityItem);

			AddButtonComponent addButton = new AddButtonComponent(moduleName,
					componentsPath,composer, template, data,
					id, entityItem,
					interfaceItem, request);

			// single-valued links allow adding only while empty, multi-valued ones always
			switch (type) {
			case ConstantsEntityBean.CAMPO_LINKN_1:
			case ConstantsEntityBean.CAMPO_LINK1_1:
			case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
				// A single link allows one target, so the button is active only while the data has
				// no child elements; once one linked object exists, it is inactive.
				addButton.setMultiple(false);
				addButton.setActive(data.elements().isEmpty());
				break;
			case ConstantsEntityBean.CAMPO_LINK1_N:
			case ConstantsEntityBean.CAMPO_LINKM_N:
			case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
				// A multiple link can always take more targets, so the button stays active.
				addButton.setMultiple(true);
				addButton.setActive(true);
				break;

			// For other types the error is logged and the button keeps its defaults: single and
			// inactive.
			default:
				LogService.getInstance().error(
					"[ComplexDetailEditComponentContainerComponent] Container invocato su un campo ground");
				break;
				}

			// getContent is called only after the flags are set, because it reads them while
			// building the button.
			localContent=localContent.replace(ADD_BUTTON_PARAM, addButton.getContent());

			localContent=localContent.replace(INNER_CONTENT_PARAM, theInnerContent);

			this.content=localContent;

		}
		catch(PageComposerException e) {
			throw new ComponentCreatorException(e.getMessage());
		}
	}

	@Override
	public String getContent() {
		return content;
	}

	

}
