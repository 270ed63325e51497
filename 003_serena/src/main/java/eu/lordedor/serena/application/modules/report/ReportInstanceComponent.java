/*
 * Renders one report instance: the constructor applies the given template through the page
 * composer and keeps the resulting markup, and getContent wraps it in the "istance" component
 * skeleton by replacing the @CONTENUTO@ placeholder. If applying the template throws
 * PageComposerException, the stack trace is printed and the inner content stays as it was.
 */
package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Component utilizzato per generare il content di un singolo template.
 */
public class ReportInstanceComponent extends OldPageComponent {

	/**
	 * Starts empty so getContent still returns the bare skeleton when template application fails.
	 */
	private String innerContent="";
	
	public ReportInstanceComponent(String componentsPath, PageComposer pageComposer, DefaultTemplate template, Element xml, String objectName, Element config, Element interfaceConfig, Element listConfig, Element mountableListConfig, HttpServletRequest request) throws ComponentCreatorException {
		super(componentsPath,xml, objectName, config, interfaceConfig, request, "");
		try {
			this.innerContent=pageComposer.applyTemplate(objectName, template, xml, request);
		}
		catch (PageComposerException e) {
			e.printStackTrace();
		}
	}
	
	public String getContent() {
		String skeleton=ComponentLibrary.getComponentSkeleton(this.getComponentsPath(),"istance");
		skeleton=skeleton.replace("@CONTENUTO@", this.innerContent);
		return skeleton;
	}

}
