/*
 * Factory that the report module's page composer uses to build the component for each part of a
 * template. Container and instance requests are served by the report container and report instance
 * components. Ground (leaf) requests are chosen by the entity item's "type": a 1-N link field
 * whose interface item defines both decode_x and decode_y becomes a decode table, and every other
 * field renders as a plain ground component. The default module name is the fixed value "report".
 */
package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.application.modules.report.components.ReportDecodeTable;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ReportComponentCreator extends ComponentCreator {

	private static final long serialVersionUID = -500284354905498833L;
	private static final String DEFAULT_MODULE_NAME = "report";

	/**
	 * ReportComponentCreator - Costruttore
	 * @param nomeModulo - nome del modulo applicativo
	 * @param metodoEventi - eventuale metodo (di pagina) che si occuperà
	 * di catturare gli eventi (ad esempio nei bottoni oppure nelle celle
	 * di una griglia <br/>
	 */
	public ReportComponentCreator(String nomeModulo, String metodoEventi) {
		super(nomeModulo, metodoEventi);
	}

	public PageComponent createContainerComponent(String pFolder,
			PageComposer pc, DefaultTemplate t, Element data,
			String id,
			Element entityItem, Element interfaceItem, 
			HttpServletRequest request)
			throws ComponentCreatorException {

		// The entity and interface items are passed a second time in the parent-bean positions, so
		// the container's own items stand in for its parent set.
		return new ReportContainerComponent(this.getComponentsPath(), 
				pc, t,data,id, entityItem, interfaceItem, 
				entityItem, interfaceItem,  
				request);
	}

	public PageComponent createGroundComponent(String mappaComponenti,
			Element data, String id,  
			Element entityItem, Element interfaceItem,
			HttpServletRequest request)
			throws ComponentCreatorException {


		PageComponent result=null;
		//il componente da costruire dipende dal tipo indicato nell'item di entità
		int type=ComponentLibrary.getIntParam("type", entityItem);
		// The type is read from the entity item, not from the interface item; only CAMPO_LINK1_N
		// has a case of its own.
		switch(type){
		
		// A decode table needs both axes. Note that ReportDecodeTable takes interfaceItem before
		// entityItem, the reverse of the order used for ReportGroundComponent here.
		case ConstantsEntityBean.CAMPO_LINK1_N:
			// tabella di decodifica solo se sono definiti entrambi gli assi
			if(interfaceItem.element("decode_x")!=null&&
				interfaceItem.element("decode_y")!=null)
			result= new ReportDecodeTable(
						this.getComponentsPath(),  data, 
						id,interfaceItem, entityItem,  
						request);
			else
			result= new ReportGroundComponent(this.getComponentsPath(),  data, 
					id, 
					entityItem, interfaceItem, 
					request);
			
			break;
			
			
			// Any other type ends up here, as does a 1-N link that lacks either decode axis; both
			// become plain ground components.
			default:
				result= new ReportGroundComponent(this.getComponentsPath(),  data, 
						id, 
						entityItem, interfaceItem, 
						request);

		}

		
		return result;


	}

	public PageComponent createInstanceComponent(String mappaInstance, PageComposer pc,
			DefaultTemplate t, Element data,  
			String id, 
			Element entityItem, Element interfaceItem, 
			Element entityBean, Element interfaceBean, 
			HttpServletRequest request)
			throws ComponentCreatorException {

		// Unlike the container, an instance component receives separate entity and interface beans
		// alongside its own items, the page composer and the template.
		return new ReportInstanceComponent(this.getComponentsPath(), 
				pc, t, data, 
				id,
				entityItem, interfaceItem, 
				entityBean, interfaceBean, 
				request);
		
	}

	@Override
	public String getDefaultModuleName() {

		return DEFAULT_MODULE_NAME;
	}

}
