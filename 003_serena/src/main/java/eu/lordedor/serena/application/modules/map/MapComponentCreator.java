/*
 * Factory that the map's PageComposer uses to build container, ground and instance components, all
 * rooted at getComponentsPath(). The selection pair selected_id and current_class is set only by
 * the five-argument constructor and is forwarded only to instance components, where it decides
 * which node gets the highlight marker. With the three-argument constructor both values stay null,
 * and no node is highlighted.
 */
package eu.lordedor.serena.application.modules.map;

import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class MapComponentCreator extends ComponentCreator{
	
	private static final long serialVersionUID = -8458250602068679978L;
	
	private static final String DEFAULT_MODULE_NAME = "map";


	/**
	 * Id of the instance to highlight; null unless the five-argument constructor supplied it.
	 */
	private String selected_id = null;
	/**
	 * Class name that an instance must also match, together with selected_id, to be highlighted.
	 */
	private String current_class = null;

	public MapComponentCreator(String module, String method, String theClass)
	{
		// Passes the module name twice, filling both of the super constructor's first two
		// arguments.
		super(module, module, method, theClass);
	}
	
	public MapComponentCreator(String module, String method, String theClass, String selected_id, String current_class) {
		this(module, method, theClass);
		this.selected_id = selected_id;
		this.current_class = current_class;
	}

	public PageComponent createContainerComponent(String className,
												  PageComposer composer,
												  DefaultTemplate template,
												  Element data,
												  String prefissoId,
												  Element entityItem,
												  Element interfaceItem,
												  HttpServletRequest request)
														  throws ComponentCreatorException
														  {
		
		// Passes entityItem and interfaceItem a second time as the entity and interface beans,
		// because this factory method receives no separate beans.
		return new MapContainerComponent(getComponentsPath(),composer,
							template, data, prefissoId, entityItem,
							interfaceItem, entityItem, interfaceItem, request);
	}

	public PageComponent createGroundComponent(String className,
											   Element data, String prefissoId,
											   Element entityItem,
											   Element interfaceItem,
											   HttpServletRequest request)
				throws ComponentCreatorException
	{

		return new MapGroundComponent(getComponentsPath(), data, prefissoId,
							 entityItem, interfaceItem, request);
	}

	public PageComponent createInstanceComponent(String className,
												 PageComposer composer,
												 DefaultTemplate template,
												 Element data, String prefissoId,
												 Element entityItem,
												 Element interfaceItem,
												 Element entityBean,
												 Element interfaceBean,
												 HttpServletRequest request)
							throws ComponentCreatorException
	{
		// Only instance components receive the selection pair; container and ground components are
		// built without it.
		return new MapInstanceComponent(getComponentsPath(),composer, template,
						   data, prefissoId, entityItem, interfaceItem,
						   entityBean, interfaceBean, request, selected_id, current_class);
	}

	public String getDefaultModuleName() {
		return DEFAULT_MODULE_NAME;	
	}

}
