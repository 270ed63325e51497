/*
 * Builds the page components for an insert or edit form of an object: a container component, one
 * instance component per bean, and one ground component per field. The ground component is picked
 * by the field's numeric type from the entity item and refined by settings on the interface item.
 * Before that type switch, createGroundComponent filters fields. The activation_flag field is
 * hidden unless setPublish(true) was called, read-only fields get a read-only view, and the ID
 * field and any field named in the pre-assignment query string produce an empty component. The
 * publish flag and pre_assignment_qs are state kept on the creator, so both setters must be called
 * before ground components are created for them to take effect.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.modules.object.components.common.ObjectDecodeTable;
import eu.lordedor.serena.application.modules.object.components.common.ObjectNotFoundComponent;
import eu.lordedor.serena.application.modules.object.components.common.ObjectReadOnlyComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectAttachmentComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectBaseRowComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectBooleanComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectDateComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectDateTimeComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectDecodeComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectDecodeM_NComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectEditorComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectFilteredLinkN_MComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectLink1_1Component;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectLink1_NComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectLink1_NMultiDomainComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectLinkAuthComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectLinkM_NComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectLinkN_1Component;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectPasswordComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectQueryDefinedLinkComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectSectionComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectSummaryComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectTextComponent;
import eu.lordedor.serena.application.modules.object.components.detailEdit.ObjectXPathDefinedLinkComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/** This component creates components for insert/edit forms
 * 
 * there are different variant for each basic or link type entity item
 * 
 */

public class ObjectDetailEditComponentCreator extends ObjectComponentCreator 
		{

	
	private static final long serialVersionUID = 1945985686420085385L;


	/**
	 * Pre-assignment query string. When it is set and non-empty, any attribute whose name follows
	 * "_a_" in it is left out of the form (see attribute_is_preset). It is null by default, so by
	 * default no field counts as preset.
	 */
	private String pre_assignment_qs = null;
	/**
	 * Gates the activation_flag field. It is false by default, so that field stays hidden until
	 * setPublish(true) is called.
	 */
	private boolean publish = false;

	public ObjectDetailEditComponentCreator(String module, String method) 
		{
		// Both constructors only forward to the base creator.
		super(module, method);
		}

	public ObjectDetailEditComponentCreator(String defaultModuleName, String moduleName, String methodName, String className) 
		{
		super(defaultModuleName, moduleName, methodName, className);
		}

	@Override
	public PageComponent createContainerComponent(String className,
	        PageComposer composer, DefaultTemplate template, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) throws ComponentCreatorException 
		{
	    // The same entityItem and interfaceItem fill both the item arguments and the bean
	    // arguments of the container.
	    return new ObjectContainerComponent( getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityItem, interfaceItem, request);
	    
		}

	@Override
	public PageComponent createInstanceComponent(String className,
	        PageComposer composer, DefaultTemplate template, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        Element entityBean, Element interfaceBean,
	        HttpServletRequest request) throws ComponentCreatorException 
		{
		// Uses the constructor without the edit check, so no EDIT block is published on edit
		// forms, unlike rows built by the list creator.
		return new ObjectInstanceComponent( getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request);
	    }

	@Override
	public PageComponent createGroundComponent(String className, Element data,
	        String prefissoId, Element entityItem, Element interfaceItem,
	        HttpServletRequest request) throws ComponentCreatorException 
		{    
		// Default result. The ID and preset exits below return it unchanged, so those fields
		// render as an empty component.
		PageComponent result = new EmptyComponent();
	    
	    /* activation_flag is only shown when publishing */
	    if ( ComponentLibrary.getStringParam("name", interfaceItem).equals("activation_flag") && publish==false )
	    		return new EmptyComponent();
	    
	    // This test runs after the activation_flag test, so a read-only activation_flag is still
	    // hidden when not publishing. Any other read-only field gets the read-only view whatever
	    // its type, and it skips the ID and preset checks below.
	    if ( ComponentLibrary.getBooleanParam("read_only", interfaceItem) )
		    {
			return new ObjectReadOnlyComponent(getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request);
		    }

	    // Only a field whose entity item name is exactly "ID" is dropped here.
	    if ( ComponentLibrary.getStringParam("name", entityItem).equals("ID") )
		    {
		    /** si scarta l'item ID */
		    return result;
		    }
	    
	    // The first preset test uses the XML element name of the data node. For example, with
	    // pre_assignment_qs "x_a_city=3", a data element named city returns the empty result.
	    if ( attribute_is_preset ( data.getName() ) )
	    	{
	    	return result;
	    	}
	    
	    // The second preset test uses the entity item's name attribute. A failure here is logged
	    // and ignored, so the field falls through to the type switch instead of aborting the form.
	    try
	    {
	    	if ( attribute_is_preset ( ComponentLibrary.getStringParam("name", entityItem) ) )
	    	{
	    	return result;
	    	}
	    }
	    catch ( Exception test )
	    	{
	    	LogService.getInstance().error("[ObjectDetailEditComponentCreator->createGroundComponent] - integrazione controllo pre-set pre-assign di xml invece che db ha dato errore: "+test.getMessage());
	    	}
	    
	    // Type code that selects the component in the switch below.
	    int type = ComponentLibrary.getIntParam("type", entityItem);
	    
	    // A null edit_type becomes an empty string, so the equals("filtered") tests in the switch
	    // never dereference null.
	    String edit_type  = ComponentLibrary.getStringParam("edit_type", interfaceItem);
	    if ( edit_type == null )
	    	edit_type = "";
	    	    
		switch ( type )
		    {
		    case ConstantsEntityBean.CAMPO_SEZIONE :
		    	result = new ObjectSectionComponent(getComponentsPath(), data, prefissoId, interfaceItem, entityItem, request);
		    	break;
		    // All plain value types share the generic row editor.
		    case ConstantsEntityBean.CAMPO_STRINGA :
		    case ConstantsEntityBean.CAMPO_NUMERICO :
		    case ConstantsEntityBean.CAMPO_EMAIL :
		    case ConstantsEntityBean.CAMPO_HTTP :
		    case ConstantsEntityBean.CAMPO_VAI_A_PAGINA_CUSTOM :
		    case ConstantsEntityBean.CAMPO_IMPORTO :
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
		    case ConstantsEntityBean.CAMPO_LINKN_1 :
		    case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO :
		    	// For N:1 links, plain or preloaded, edit_type "filtered" swaps in the filtered
		    	// N:M link editor, which also receives the module name. Any other edit_type gives
		    	// the N:1 link editor.
		    	if (edit_type.equals("filtered"))
		    		result = new ObjectFilteredLinkN_MComponent(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	else
		    		result = new ObjectLinkN_1Component(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    		    	break;
		    case ConstantsEntityBean.CAMPO_LINK1_1 :
		    case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO :
		    	result = new ObjectLink1_1Component(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_LINK1_N :
		    case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO :
		    	// A 1:N link whose interface item has both a decode_x and a decode_y child element
		    	// is drawn as a decode table. If either element is missing, the 1:N link editor is
		    	// used.
		    	if (interfaceItem.element("decode_x") != null && interfaceItem.element("decode_y") != null )
		    		result = new ObjectDecodeTable(getComponentsPath() ,data, prefissoId, interfaceItem, entityItem, request );
		    	else
		    		result = new ObjectLink1_NComponent(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_LINK_AUTH :
		    	result = new ObjectLinkAuthComponent(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_TESTO :
		    	result = new ObjectTextComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_LINKM_N :
		    case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO :
		    	// Same "filtered" switch as for N:1 links, with the M:N link editor as the
		    	// fallback.
		    	if (edit_type.equals("filtered"))
		    		result = new ObjectFilteredLinkN_MComponent(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	else
		    		result = new ObjectLinkM_NComponent(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	    	break;
		    // Image, attachment, video and audio fields all use one attachment editor.
		    case ConstantsEntityBean.CAMPO_IMMAGINE :
		    case ConstantsEntityBean.CAMPO_ATTACHMENT :
		    case ConstantsEntityBean.CAMPO_VIDEO :
		    case ConstantsEntityBean.CAMPO_AUDIO :
		    	result = new ObjectAttachmentComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_PASSWORD :
		    	result = new ObjectPasswordComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_XPATH_DEF_LINK :
		    	result = new ObjectXPathDefinedLinkComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_QUERY_DEF_LINK :
		    	result = new ObjectQueryDefinedLinkComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    case ConstantsEntityBean.CAMPO_LINK1_N_MULTIDOMINIO:
		    	result = new ObjectLink1_NMultiDomainComponent(getModuleName(), getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;

		    case ConstantsEntityBean.CAMPO_EDITOR:
		    	result = new ObjectEditorComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;

		    case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
		    	result = new ObjectDecodeComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;

		    case ConstantsEntityBean.CAMPO_DECODIFICAN_M: 
		    	result = new ObjectDecodeM_NComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;


		    case ConstantsEntityBean.CAMPO_DATA_ORA:
		    	result = new ObjectDateTimeComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    	
		    case ConstantsEntityBean.CAMPO_SUMMARY:
		    	result = new ObjectSummaryComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;

		    // Any type code without a case produces a not-found component rather than an empty
		    // one.
		    default:
		    	result = new ObjectNotFoundComponent(getComponentsPath(),data, prefissoId, interfaceItem, entityItem, request );
		    	break;
		    }

		return result;
	    }



	public String getPre_assignment_qs() 
		{
		return pre_assignment_qs;
		}

	/**
	 * The value is read each time attribute_is_preset runs, so changing it affects only the ground
	 * components created afterwards.
	 */
	public void setPre_assignment_qs(String pre_assignment_qs) 
		{
		this.pre_assignment_qs = pre_assignment_qs;
		}

	/**
	 * Returns true only when pre_assignment_qs is non-null, non-empty and contains "_a_" followed
	 * by the attribute. It is a plain substring test: with "x_a_city=3", both "city" and "ci"
	 * match, while "town" does not. A caught exception is logged and reported as false.
	 */
	private boolean attribute_is_preset ( String attribute )
		{
			
		if ( pre_assignment_qs != null && pre_assignment_qs.equals("") == false )
			{
			try
				{
				return pre_assignment_qs.contains("_a_"+attribute);
				}
			catch ( Exception e )
				{
				LogService.getInstance().error("[ObjectDetailEditComponent]->attribute_is_preset "+e.toString());
				}
			}
		else
			{
			return false;
			}
		return false;
		}
	
	/**
	 * Must be called before createGroundComponent for the activation_flag field to be shown. There
	 * is no matching getter.
	 */
	public void setPublish( boolean publish)
		{
		this.publish = publish;
		}
	}
