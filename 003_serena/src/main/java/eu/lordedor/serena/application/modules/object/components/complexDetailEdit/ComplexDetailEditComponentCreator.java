/*
 * Factory that chooses the component for each field of the complex detail edit page.
 * createGroundComponent maps the entity item's type code to a component class, after first copying
 * an interface default into the empty data of a new object. createContainerComponent and
 * createInstanceComponent build the container and instance components from the composer and
 * template they are given. Unknown type codes get a not-found component, while a failure to build
 * the many-to-many component is logged and makes the method return null.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.ComponentParams;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ComplexDetailEditComponentCreator extends ComponentCreator{

	private static final long serialVersionUID = 7215968153894693714L;
		

	private static final String DEFAULT_MODULE_NAME = "object";

	public ComplexDetailEditComponentCreator(String defaultModuleName,String moduleName, String method, String className)
	{
		super(defaultModuleName,moduleName,method, className);
	}


	public PageComponent createContainerComponent(
			String className,
			PageComposer composer, DefaultTemplate template,
			Element data, String prefissoId,
			Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {

		return new ComplexDetailEditContainerComponent(getModuleName(),getComponentsPath(), composer, template,
				  data, prefissoId,
				   entityItem, interfaceItem, request);
	}


	public PageComponent createGroundComponent( String className,
			Element data, String id, Element entityItem, Element interfaceItem,
			HttpServletRequest request)	throws ComponentCreatorException {
		
		PageComponent ret = null;
		
		// Applies only when the id contains NEWOBJ and the text is empty. The first default
		// element found anywhere under the interface item becomes the value, and existing objects
		// keep their stored text even when it is empty.
		if (isANewInstance(id) && data.getText().isEmpty()){
			Element defVal = (Element) interfaceItem.selectSingleNode(".//default");
			if (defVal != null) {
				data.setText(defVal.getText());
			}
		}
		
		// Stays null only when the many-to-many build below fails, and in that case the method
		// returns null.
		Object o = null;
		// the entity item's type code selects the editing component
		int type = ComponentLibrary.getIntParam("type", entityItem);
		switch (type) {
			
			// All of these type codes share the plain row component, which shows the escaped text.
			case ConstantsEntityBean.CAMPO_STRINGA:
			case ConstantsEntityBean.CAMPO_NUMERICO:
			case ConstantsEntityBean.CAMPO_EMAIL:
			case ConstantsEntityBean.CAMPO_HTTP:
			case ConstantsEntityBean.CAMPO_VAI_A_PAGINA_CUSTOM:
			case ConstantsEntityBean.CAMPO_IMPORTO:
			case ConstantsEntityBean.CAMPO_DATA_ORA:
			case ConstantsEntityBean.CAMPO_NUMERICO_AUTOINCREMENT:
				
				o = new ComplexDetailEditBaseRowComponent(
						getModuleName(),
						getComponentsPath(),
						data, id,
						interfaceItem,
						entityItem,
						request
						);
				break;
			// Date fields get the component that can turn a default into today's date.
			case ConstantsEntityBean.CAMPO_DATA:
				o = new ComplexDetailEditDateComponent(getModuleName(),
						getComponentsPath(),
						data,
						id,
						interfaceItem,
						entityItem,
						request
					);
				break;
			// Both check types are shown with the checkbox component.
			case ConstantsEntityBean.CAMPO_CHECK:
			case ConstantsEntityBean.CAMPO_NESTED_CHECK:
				o = new ComplexDetailEditBooleanComponent(
						getModuleName(),
						getComponentsPath(),
						data, id,
						interfaceItem,
						entityItem,
						request
					);
				break;
			// All six of these link types, preloaded or not, use OLDObjectLinkN_1Component, which
			// is built without the module name.
			case ConstantsEntityBean.CAMPO_LINKN_1:
			case ConstantsEntityBean.CAMPO_LINK1_1:
			case ConstantsEntityBean.CAMPO_LINK1_N:
			case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
			case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
				
				o = new OLDObjectLinkN_1Component(
						getComponentsPath(),
						data,
						id,
						interfaceItem,
						entityItem,
						request
					);
				break;
			case ConstantsEntityBean.CAMPO_PASSWORD:
				
				o = new ComplexDetailEditPasswordComponent(
						getModuleName(),
						getComponentsPath(),
						data, id,
						interfaceItem,
						entityItem,
						request
					);
				break;
			case ConstantsEntityBean.CAMPO_TESTO:
				
				o = new ComplexDetailEditTextComponent(
						getModuleName(),
						getComponentsPath(),
						data, id,
						interfaceItem,
						entityItem,
						request
					);
				break;
			case ConstantsEntityBean.CAMPO_EDITOR:
				
				o = new ComplexDetailEditEditorComponent(
						getModuleName(),
						getComponentsPath(),
						data, id,
						interfaceItem,
						entityItem,
						request
					);
				break;
			case ConstantsEntityBean.CAMPO_LINKM_N:
			case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
				
				// Only this branch gathers its arguments into ComponentParams, including the
				// default module name "object" and the method name. Any exception is logged and
				// the field is skipped, which leaves o null.
				try {
					
					ComponentParams params=new ComponentParams(getDefaultModuleName(),getModuleName(),getMethodName(),className,
					data, id, entityItem, interfaceItem, request);
					
					o = new ComplexDetailEditN_MComponent(
							params
						);
					
					
				} catch (Exception e) {
					LogService.getInstance().error("[COMPLEX DETAIL EDIT COMPONENT CREATOR->createGroundComponent] problemi nel ricavare i dati per il componente: lo salto", e);
				}
			
				break;
			case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
				
				o = new ComplexDetailEditDecode1_NComponent(
						getModuleName(),
						getComponentsPath(),
						data,
						id,
						interfaceItem,
						entityItem,
						request
					);
				break;
				
			// Unknown type codes still produce a component, so the failed many-to-many branch is
			// the only way to get null.
			default:
				o = new ComplexDetailEditNotFoundComponent(
						getModuleName(),
						getComponentsPath(),
						data,
						id,
						interfaceItem,
						entityItem,
						request
					);
			}
		
		return (PageComponent) o;

	}
	public PageComponent createInstanceComponent(String className,
			PageComposer composer, DefaultTemplate template,
			Element data, String id,
			Element entityItem, Element interfaceItem,
			Element entityBean, Element interfaceBean,
			HttpServletRequest request) throws ComponentCreatorException {
		

		return new ComplexDetailEditInstanceComponent(
				getModuleName(),
				getComponentsPath(),
				composer, template,
				data, id,
				entityItem,
				interfaceItem,
				entityBean,
				interfaceBean,request);

	}
	/**
	 * Any id that contains NEWOBJ anywhere counts as new, for example "NEWOBJ_3_name".
	 */
	private static boolean isANewInstance(String id) {
		if(id.contains("NEWOBJ")){
			return true;
		}
		return false;
	}
	/**
	 * Always returns "object", whatever module name was passed to the constructor.
	 */
	public String getDefaultModuleName() {
		return DEFAULT_MODULE_NAME;
	}

}
