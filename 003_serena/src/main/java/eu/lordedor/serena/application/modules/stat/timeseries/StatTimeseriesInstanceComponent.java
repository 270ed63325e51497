/*
 * Wraps one instance of a nested region. The constructor renders the subtree at xpath through the
 * page composer. getContent places that text and the component id into the "istance" skeleton.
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

public class StatTimeseriesInstanceComponent extends OldPageComponent {
	
	/**
	 * Stays empty until the template call in the constructor succeeds, and is then reused on every
	 * getContent call.
	 */
	private String innerContent = "";

	public StatTimeseriesInstanceComponent(String componentsPath, PageComposer pageComposer, DefaultTemplate template,
			Element data, String xpath, Element interfaceBean, Element entityBean, Element interfaceNode,
			Element entityNode, HttpServletRequest request) throws ComponentCreatorException {
		super(componentsPath, data, xpath, interfaceBean, entityBean, request,"");
		try {
			innerContent = pageComposer.applyTemplate(xpath, template, data, request);
		} catch (PageComposerException e) {
			// The cause is dropped, and the ComponentCreatorException is thrown with an empty
			// message.
			throw new ComponentCreatorException("");
		}		
	}

	public String getContent() {
		String template = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "istance");
		// The id goes in first, then the rendered subtree, so the id token is filled only where
		// the skeleton itself contains it.
		template = template.replace("@ID@", getId());
		template = template.replace("@CONTENUTO@", innerContent);
		return template;
	}
}
