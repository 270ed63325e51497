package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.modules.object.components.common.ObjectNotFoundComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectBaseRowComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectBooleanComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDateComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDateHourComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDecodeComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectLinkN_1Component;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Builds the components of filter forms. Only link types can switch to a text row through
 * filter_attribute.
 */
public class ObjectFilterComponentCreator extends ObjectComponentCreator {
	

	private static final long serialVersionUID = 3443936205478975628L;

	public ObjectFilterComponentCreator(String module, String method) 
		{
		super(module, method);
		}

	public ObjectFilterComponentCreator(String defaultModuleName, String moduleName, String methodName, String className) 
		{
		super(defaultModuleName, moduleName, methodName, className);
		}

	public PageComponent createContainerComponent(String className,
	        PageComposer composer, DefaultTemplate template, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) throws ComponentCreatorException 
		{
	    // Filter forms have no container markup; an empty component is returned.
	    return new EmptyComponent();
		}

	public PageComponent createInstanceComponent(String className,
	        PageComposer composer, DefaultTemplate template, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        Element entityBean, Element interfaceBean,
	        HttpServletRequest request) throws ComponentCreatorException 
		{
		return new ObjectInstanceComponent( getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request);
	    }


	public PageComponent createGroundComponent(String className, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) throws ComponentCreatorException 
		{    
		PageComponent result;
		
		result = new EmptyComponent();

		// The type table differs from the edit form: 10, 22 and 26 filter as plain rows, 28 and 29
		// share one decode component, and 33 uses a date-hour component.
		int type = ComponentLibrary.getIntParam("type", entityItem);
		String filter_attribute = ComponentLibrary.getStringParam("filter_attribute", interfaceItem);

		switch ( type )
			{
		    case 1 :
		    case 2 :
		    case 10 :
		    case 14 :
		    case 15 :
		    case 22 :
		    case 25 :
		    case 26 :
		    case 27 :
		    case 36 :
		    	result = new ObjectBaseRowComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
			case 3 :
				result = new ObjectDateComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
				break;				
		    case 4 :
			case 5 :
		    	result = new ObjectBooleanComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case 6 :
		    case 7 :
		    case 8 :
		    case 11 :
		    case 13 :
		    case 17 :
		    case 18 :
		    case 19 :
		    	// A non-empty filter_attribute turns any link type into a plain row filtering on
		    	// that attribute. Null and "" both keep the N_1 selector.
		    	if ( filter_attribute!=null && !filter_attribute.equals("") )
		    		result = new ObjectBaseRowComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	else
		    		result = new ObjectLinkN_1Component(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case 28:
		    case 29:
		    	result = new ObjectDecodeComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case 33:
		    	result = new ObjectDateHourComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // Unknown types, including 0, 9, 12 and 16, get the not-found component.
		    default:
		    	result = new ObjectNotFoundComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
			}
		return result;
	    }
	}
