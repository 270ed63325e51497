package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ReportGroundComponent extends OldPageComponent{


	
	private static final String COMPONENT_NAME = "ground";
	
	
	private static final String VALUE_PARAM = "@CONTENUTO@";
	
	/**
	 * ReportGroundComponent - Costruttore
	 * @param cPath - path componenti 
	 * @param data - dati associati al componente 
	 * @param id - identificativo associato al componente
	 * @param entityItem - item di entità che rappresenta il componente
	 * @param interfaceItem - item di interfaccia che rappresenta il componente
	 * @param request - servlet request rel. all'utente
	 */
	public ReportGroundComponent(String cPath,  
			Element data, 
			String id,   
			Element entityItem, Element interfaceItem,
			HttpServletRequest request) 
					{
		super(cPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);




	}
	
	/**
	 * @return contenuto della classe
	 * (cioè la stringa visualizzata)
	 */
	public String getContent() {
		String content=ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), COMPONENT_NAME);
		
	// Uses only the element's own text, and every placeholder occurrence is replaced.
	content = content.replace(VALUE_PARAM, this.getData().getText());
		return content;
	}
}
