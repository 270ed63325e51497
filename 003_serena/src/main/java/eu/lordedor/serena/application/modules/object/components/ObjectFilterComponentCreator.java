/*
 * Builds the components of a search filter form for an object: no container, one instance
 * component per bean rendered through the composer, and one filter input per field picked by the
 * field's type code. Only some field types get a filter input; sections, passwords, attachments
 * and other types without a case fall to a not-found component. Link fields become either a
 * text-style row, when the interface item names a filter_attribute, or an N:1 selector otherwise.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.modules.object.components.common.ObjectNotFoundComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectBaseRowComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectBooleanComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDateComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDateHourComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectDecodeComponent;
import eu.lordedor.serena.application.modules.object.components.filter.ObjectLinkN_1Component;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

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

	/**
	 * The filter form has no container, so an empty component is returned whatever the arguments.
	 */
	public PageComponent createContainerComponent(String className,
	        PageComposer composer, DefaultTemplate template, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) throws ComponentCreatorException 
		{
	    return new EmptyComponent();
		}

	public PageComponent createInstanceComponent(String className,
	        PageComposer composer, DefaultTemplate template, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        Element entityBean, Element interfaceBean,
	        HttpServletRequest request) throws ComponentCreatorException 
		{
		// Uses the constructor without the edit check, so no EDIT block is published.
		return new ObjectInstanceComponent( getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request);
	    }


	public PageComponent createGroundComponent(String className, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) throws ComponentCreatorException 
		{    
		// Every switch branch, the default included, overwrites this, so the initial empty
		// component is never returned.
		PageComponent result;
		
		result = new EmptyComponent();

		int type = ComponentLibrary.getIntParam("type", entityItem);
		// Optional setting. When it is null or empty, link fields keep a selector instead of a
		// free-text row.
		String filter_attribute = ComponentLibrary.getStringParam("filter_attribute", interfaceItem);

		switch ( type )
			{
		    // Long text, editor and query-defined link fields are filtered by a plain row like
		    // strings, whereas the edit form gives them their own editors.
		    case ConstantsEntityBean.CAMPO_STRINGA :
		    case ConstantsEntityBean.CAMPO_NUMERICO :
		    case ConstantsEntityBean.CAMPO_TESTO :
		    case ConstantsEntityBean.CAMPO_EMAIL :
		    case ConstantsEntityBean.CAMPO_HTTP :
		    case ConstantsEntityBean.CAMPO_QUERY_DEF_LINK :
		    case ConstantsEntityBean.CAMPO_IMPORTO :
		    case ConstantsEntityBean.CAMPO_EDITOR :
		    case ConstantsEntityBean.CAMPO_ENC_STRING :
		    case ConstantsEntityBean.CAMPO_NUMERICO_AUTOINCREMENT :
		    	result = new ObjectBaseRowComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
			case ConstantsEntityBean.CAMPO_DATA :
				result = new ObjectDateComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
				break;				
		    case ConstantsEntityBean.CAMPO_CHECK :
			case ConstantsEntityBean.CAMPO_NESTED_CHECK :
		    	result = new ObjectBooleanComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // Every link kind, including 1:1, 1:N and M:N and their preloaded variants, takes the
		    // same choice. With filter_attribute "name" the filter is a text row; with it empty it
		    // is an N:1 selector.
		    case ConstantsEntityBean.CAMPO_LINKN_1 :
		    case ConstantsEntityBean.CAMPO_LINK1_1 :
		    case ConstantsEntityBean.CAMPO_LINK1_N :
		    case ConstantsEntityBean.CAMPO_LINKM_N :
		    case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO :
		    case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO :
		    case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO :
		    case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO :
		    	if ( filter_attribute!=null && !filter_attribute.equals("") )
		    		result = new ObjectBaseRowComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	else
		    		result = new ObjectLinkN_1Component(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // Both decode kinds share one filter component.
		    case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
		    case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
		    	result = new ObjectDecodeComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // Date-time fields get a date-hour filter, separate from plain dates.
		    case ConstantsEntityBean.CAMPO_DATA_ORA:
		    	result = new ObjectDateHourComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // Types without a case get a not-found component.
		    default:
		    	result = new ObjectNotFoundComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
			}
		return result;
	    }
	}
