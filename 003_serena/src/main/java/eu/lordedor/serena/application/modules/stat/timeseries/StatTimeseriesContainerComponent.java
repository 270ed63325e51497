/*
 * Wraps a nested page region. The constructor asks the page composer to render the subtree at
 * xpath once. getContent then inserts that text into the "container" skeleton.
 */
package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatTimeseriesContainerComponent extends OldPageComponent {
	
	/**
	 * Holds the rendered subtree from construction, so repeated getContent calls reuse it without
	 * rendering again.
	 */
	private String innerContent = "";
	
	public StatTimeseriesContainerComponent(String componentsPath, PageComposer pageComposer, DefaultTemplate template,
			Element data, String xpath, Element interfaceBean, Element entityBean, Element interfaceNode,
			Element entityNode, HttpServletRequest request) throws ComponentCreatorException {
		super(componentsPath, data, xpath, interfaceBean, entityBean, request,"");
		try {
			innerContent = pageComposer.applyTemplate(xpath, template, data, request);
		} catch (PageComposerException e) {
			// The original PageComposerException is not chained, and the new exception carries an
			// empty message.
			throw new ComponentCreatorException("");
		}		
	}

	public String getContent() {
		String template = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "container");
		template = template.replace("@CONTENUTO@", innerContent);
		return template;
	}
}
