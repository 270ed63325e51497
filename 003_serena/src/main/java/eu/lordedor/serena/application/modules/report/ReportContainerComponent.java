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
 * Renders its template once, when it is built, and wraps the result in the "container" skeleton.
 */
public class ReportContainerComponent extends OldPageComponent {

 private String innerContent="";
 
 /**
 * ReportContainerComponent - Costruttore
 * @param cPath - path dei componenti 
 * @param pc - page composer
 * @param t - template associato al componente
 * @param data - dati associati al componente (sotto forma di XSerena di get)
 * @param id - identificativo associato al componente
 * @param entityItem - item di entità che rappresenta il componente
 * @param interfaceItem - item di interfaccia che rappresenta il componente
 * @param entityBean - item di entità che rappresenta l'insieme padre
 * @param interfaceBean - item di interfaccia che rappresenta l'insieme padre
 * @param request - HttpservletRequest
 * @throws ComponentCreatorException nel caso in cui si verifichi un errore 
 * di PageComposer associato all'applicazione del template per il componente <br/>
 */
 public ReportContainerComponent(String cPath, 
				PageComposer pc, 
				DefaultTemplate t,
				Element data, 
				String id,
				Element entityItem,
				Element interfaceItem,
				Element entityBean, Element interfaceBean, HttpServletRequest request
				) throws ComponentCreatorException{
 super(cPath, data, id, entityItem, interfaceItem, request, "");
 

try {
	// The template is applied in the constructor, so every getContent call returns the same text.
	// A PageComposerException becomes a ComponentCreatorException with an empty message and no
	// cause attached.
	this.innerContent=pc.applyTemplate(id, t, data, request);
} catch (PageComposerException e) {
	throw new ComponentCreatorException("");
}

 }
 /**
 * @return contenuto della classe
 * (cioè la stringa visualizzata)
 */
 public String getContent() {
	String result= ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), "container");

// Every @CONTENUTO@ in the skeleton is replaced, not just the first.
result=result.replace("@CONTENUTO@", this.innerContent);
	return result;
	}
}
