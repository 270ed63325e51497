/*
 * Builds the components of an object list: a container for the list, one instance component per
 * row, and one cell component per field, chosen by the field's type code. Rows are rendered with
 * the edit check on, so each row shows its EDIT block only when the current user may write to that
 * instance. Cells mix list, detail and common display components. Types without a case, such as
 * sections, passwords and non-preloaded 1:N links, produce an empty cell. The optional doParam
 * from the five-argument constructor reaches only the base text cells.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.modules.object.components.common.ObjectAttachmentComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectEmailComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectHttpComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectImageComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectLinkM_NComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectLinkN_1Component;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectNumberComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectPreloadedLink1_NComponent;
import eu.lordedor.serena.application.modules.object.components.detail.ObjectPriceComponent;
import eu.lordedor.serena.application.modules.object.components.list.ObjectBaseCellComponent;
import eu.lordedor.serena.application.modules.object.components.list.ObjectBooleanComponent;
import eu.lordedor.serena.application.modules.object.components.list.ObjectDecodeM_NComponent;
import eu.lordedor.serena.application.modules.object.components.list.ObjectQueryDefinedLinkComponent;
import eu.lordedor.serena.application.modules.object.components.list.ObjectXPathDefinedLinkComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectListComponentCreator extends ObjectComponentCreator 
	{
	
	private static final long serialVersionUID = 6910894393614936328L;
	
	/**
	 * Set by the five-argument constructor and passed to the base cells of this creator only.
	 */
	private String doParam;

	public ObjectListComponentCreator(String module, String method)
		{
		super(module, method);
		}

	public ObjectListComponentCreator(String defaultModuleName, String moduleName, String methodName, String className)
		{
		super(defaultModuleName, moduleName, methodName, className);
		}

	/**
	 * The other constructors leave doParam null, and null is then what the base cells receive.
	 */
	public ObjectListComponentCreator(String defaultModuleName, String moduleName, String methodName, String className, String doParam)
		{
		super(defaultModuleName, moduleName, methodName, className);
		this.doParam=doParam;
		}
	
	@Override
	public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException
		{
		// The entity and interface items also fill the bean arguments of the container, as in the
		// edit creator.
		return new ObjectContainerComponent( getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityItem, interfaceItem, request);
		}

	@Override
	public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, Element entityBean,
			Element interfaceBean, HttpServletRequest request) throws ComponentCreatorException
		{
		// Passing true turns on the per-row write-access check for the EDIT block.
		return new ObjectInstanceComponent( getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request, true );
		}

	@Override
	public PageComponent createGroundComponent(String className, Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException
		{
		// Kept when no case matches, since this switch has no default. Types without a case
		// therefore yield an empty cell, not a not-found component as in the edit and filter
		// creators.
		PageComponent result = new EmptyComponent();
		int type = ComponentLibrary.getIntParam("type", entityItem);
		switch (type)
			{
		    // Strings, dates, date-times, long text, editor, encoded strings, N:1 decodes and
		    // autoincrement numbers all render as base text cells. These are the only cells given
		    // doParam.
		    case ConstantsEntityBean.CAMPO_STRINGA:
		    case ConstantsEntityBean.CAMPO_DATA:
		    case ConstantsEntityBean.CAMPO_TESTO:
		    case ConstantsEntityBean.CAMPO_EDITOR:
		    case ConstantsEntityBean.CAMPO_ENC_STRING:
		    case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
		    case ConstantsEntityBean.CAMPO_DATA_ORA:
		    case ConstantsEntityBean.CAMPO_NUMERICO_AUTOINCREMENT:
		    	result = new ObjectBaseCellComponent( getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request, doParam );
		    	break;
			// Plain numbers use the detail number component, while autoincrement numbers stay base
			// cells.
			case ConstantsEntityBean.CAMPO_NUMERICO:
				result = new ObjectNumberComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			case ConstantsEntityBean.CAMPO_CHECK:
			case ConstantsEntityBean.CAMPO_NESTED_CHECK:
				result = new ObjectBooleanComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			// N:1 and 1:1 links, plain or preloaded, share the detail N:1 link display.
			case ConstantsEntityBean.CAMPO_LINKN_1:
			case ConstantsEntityBean.CAMPO_LINK1_1:
			case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
				result = new ObjectLinkN_1Component( getModuleName(), getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			// M:N links and multi-domain 1:N links use the detail M:N display.
			case ConstantsEntityBean.CAMPO_LINKM_N:
			case ConstantsEntityBean.CAMPO_LINK1_N_MULTIDOMINIO:
				result = new ObjectLinkM_NComponent( getModuleName(), getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			// Images get their own cell; attachments, video and audio share the attachment cell
			// below.
			case ConstantsEntityBean.CAMPO_IMMAGINE:
				result = new ObjectImageComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			case ConstantsEntityBean.CAMPO_EMAIL:
				result = new ObjectEmailComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			case ConstantsEntityBean.CAMPO_HTTP:
				result = new ObjectHttpComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			// Only preloaded 1:N and M:N links use the preloaded 1:N display. A plain 1:N link has
			// no case and stays empty.
			case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
				result = new ObjectPreloadedLink1_NComponent( getModuleName(), getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
			case ConstantsEntityBean.CAMPO_ATTACHMENT:
		    case ConstantsEntityBean.CAMPO_VIDEO:
		    case ConstantsEntityBean.CAMPO_AUDIO:
		    	result = new ObjectAttachmentComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
				break;
		    case ConstantsEntityBean.CAMPO_XPATH_DEF_LINK:
		    	result = new ObjectXPathDefinedLinkComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_QUERY_DEF_LINK:
		    	result = new ObjectQueryDefinedLinkComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // Amounts use the detail price component.
		    case ConstantsEntityBean.CAMPO_IMPORTO:  
		    	result = new ObjectPriceComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    // M:N decodes use the list decode component, while N:1 decodes are handled as base
		    // cells above.
		    case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
		    	result = new ObjectDecodeM_NComponent( getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request );
		    	break;
			}
		return result;
		}
	}
