/*
 * Decides which component renders each part of an object detail view. Containers become
 * ObjectContainerComponent and instances become ObjectInstanceComponent, both built with this
 * creator's components path. Leaf fields go through createGroundComponent, which reads the integer
 * "type" of the entity item and maps each known field type to a dedicated component, with several
 * types sharing one. The link-auth type yields an empty component, and any unlisted type yields
 * ObjectNotFoundComponent.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.modules.object.components.common.ObjectAttachmentComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectDecodeTable;
import eu.lordedor.serena.application.modules.object.components.common.ObjectEmailComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectHttpComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectImageComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectNotFoundComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectVideoComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectBaseRowComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectBooleanComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectDateTimeComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectDecodeM_NComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectDistributedLinkComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectEditorComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectLink1_NComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectLink2CustomPageComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectLinkM_NComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectLinkN_1Component;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectNumberComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectPasswordComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectPreloadedLink1_NComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectPreloadedLinkN_1Component;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectPriceComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectQueryDefinedLinkComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectSectionComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectXPathDefinedLinkComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.ComponentParams;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Creatore di componenti di default per tipi custom
 * 
 */

public class ObjectDetailComponentCreator extends ObjectComponentCreator
{
	/** serial id */
	private static final long serialVersionUID = 4954833935496982111L;
	
	public ObjectDetailComponentCreator(String module, String method)
	{
		// Both constructors only forward to ObjectComponentCreator; the default module name still
		// comes from getDefaultModuleName.
		super(module, method);
	}
	
	public ObjectDetailComponentCreator(String defaultModuleName, String moduleName, String methodName, String className)
	{
		super(defaultModuleName, moduleName, methodName, className);
	}
	
	public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException
	{
		// className is not used, and the same entityItem and interfaceItem fill both the item and
		// the bean arguments.
		return new ObjectContainerComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityItem, interfaceItem, request);
	}
	
	public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException
	{
		// className is not used; the other arguments are forwarded as received, together with the
		// components path.
		return new ObjectInstanceComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request);
	}
	
	public PageComponent createGroundComponent(String className, Element data, String componentId, Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException
	{
		// The link-auth case assigns nothing and relies on this initial empty component.
		PageComponent result = new EmptyComponent();
		
		// The field type is read from the "type" parameter of the entity item, not the interface
		// item.
		int type = ComponentLibrary.getIntParam("type", entityItem);
		
		// Built on every call, but only the video case uses it, and it is the only way className
		// reaches a component.
		ComponentParams params = new ComponentParams(getDefaultModuleName(), getModuleName(), getMethodName(), className, data, componentId, entityItem, interfaceItem, request);
		
		// Switch labels must be distinct compile-time constants, so each ConstantsEntityBean type
		// maps to exactly one branch.
		switch(type)
		{
			case ConstantsEntityBean.CAMPO_SEZIONE:
				result = new ObjectSectionComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
			
			// These six types share the generic ObjectBaseRowComponent.
			case ConstantsEntityBean.CAMPO_STRINGA:
			case ConstantsEntityBean.CAMPO_DATA:
			case ConstantsEntityBean.CAMPO_TESTO:
			case ConstantsEntityBean.CAMPO_ENC_STRING:
			case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
			case ConstantsEntityBean.CAMPO_NUMERICO_AUTOINCREMENT:
				result = new ObjectBaseRowComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			// Numeric fields get their own component, while autoincrement numbers use the generic
			// row above.
			case ConstantsEntityBean.CAMPO_NUMERICO:
				result = new ObjectNumberComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			// Both check types render through the boolean component.
			case ConstantsEntityBean.CAMPO_CHECK:
			case ConstantsEntityBean.CAMPO_NESTED_CHECK:
				result = new ObjectBooleanComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			// The link components also receive this creator's module name as their first argument.
			case ConstantsEntityBean.CAMPO_LINKN_1:
			case ConstantsEntityBean.CAMPO_LINK1_1:
				result = new ObjectLinkN_1Component(getModuleName(), getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;

			case ConstantsEntityBean.CAMPO_LINKM_N:
			// CAMPO_LINK1_N_MULTIDOMINIO shares the M_N component rather than going to the 1_N
			// branch below.
			case ConstantsEntityBean.CAMPO_LINK1_N_MULTIDOMINIO:
				result = new ObjectLinkM_NComponent(getModuleName(), getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			case ConstantsEntityBean.CAMPO_LINK1_N:
				// The decode table is chosen only when the interface item has both decode_x and
				// decode_y children; with only decode_x, for example, the plain
				// ObjectLink1_NComponent is used.
				if(interfaceItem.element("decode_x")!=null&&interfaceItem.element("decode_y")!=null)
					result = new ObjectDecodeTable(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				else
					result = new ObjectLink1_NComponent(getModuleName(), getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
				
				
			case ConstantsEntityBean.CAMPO_IMMAGINE:
				result = new ObjectImageComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
			
			// The preloaded 1_1 and N_1 types share ObjectPreloadedLinkN_1Component.
			case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
				result = new ObjectPreloadedLinkN_1Component(getModuleName(), getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
		
			case ConstantsEntityBean.CAMPO_EMAIL:
				result = new ObjectEmailComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
			
			case ConstantsEntityBean.CAMPO_HTTP:
				result = new ObjectHttpComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
		
			case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
			// Preloaded M_N goes to the preloaded 1_N component, while plain M_N has its own
			// ObjectLinkM_NComponent.
			case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
				result = new ObjectPreloadedLink1_NComponent(getModuleName(), getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;

			case ConstantsEntityBean.CAMPO_PASSWORD:
				result = new ObjectPasswordComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			case ConstantsEntityBean.CAMPO_ATTACHMENT:
			// Audio fields are rendered with the attachment component.
			case ConstantsEntityBean.CAMPO_AUDIO:
				result = new ObjectAttachmentComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
			
			// The XPath-defined and query-defined link components get no module name, unlike the
			// other link components.
			case ConstantsEntityBean.CAMPO_XPATH_DEF_LINK:
				result = new ObjectXPathDefinedLinkComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
			case ConstantsEntityBean.CAMPO_QUERY_DEF_LINK:
				result = new ObjectQueryDefinedLinkComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			case ConstantsEntityBean.CAMPO_VAI_A_PAGINA_CUSTOM:
				result= new ObjectLink2CustomPageComponent(getComponentsPath(), data, componentId, interfaceItem,  entityItem, request);
				break;
				
			case ConstantsEntityBean.CAMPO_LINK_AUTH:
				/* nessun componente: resta il componente vuoto */
				break;
				
			case ConstantsEntityBean.CAMPO_IMPORTO:
				result = new ObjectPriceComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			case ConstantsEntityBean.CAMPO_EDITOR:
				result = new ObjectEditorComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
				result = new ObjectDecodeM_NComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			// Video is the only type built from ComponentParams, which bundles the default module
			// name, module, method, class name, data, id, items and request.
			case ConstantsEntityBean.CAMPO_VIDEO:
				result = new ObjectVideoComponent(params, getComponentsPath());
				break;
				
			// The distributed type is built like the link components and also receives the module
			// name.
			case ConstantsEntityBean.CAMPO_DISTRIBUITO:
				result = new ObjectDistributedLinkComponent(getModuleName(), getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
				
			// Date-time has its own component, while plain date uses the generic row component.
			case ConstantsEntityBean.CAMPO_DATA_ORA:
				result = new ObjectDateTimeComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;

			default:
				// Every unlisted type value ends here, so unknown types render as not-found rather
				// than empty.
				result = new ObjectNotFoundComponent(getComponentsPath(), data, componentId, interfaceItem, entityItem, request);
				break;
		}
		
		// Never null: every path ends with either a newly created component or the initial
		// EmptyComponent.
		return result;
	}
}
