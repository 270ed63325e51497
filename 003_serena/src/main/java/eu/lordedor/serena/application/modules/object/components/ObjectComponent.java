/*
 * Abstract base for object-kind page components built on OldPageComponent. Its constructors supply
 * "object" as the default module name, and getModuleName falls back to it. The permission helpers
 * check class read or write access for the user taken from the current request. The three
 * controller helpers follow one pattern: they fetch the controller bean named after the parent of
 * the component's data element, then query it by XPath. The queries find which item populates this
 * field, the field value of that populate rule, or whether this field is itself a controller item.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsController;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentParams;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Supercomponente per tutti i componenti di tipo oggetto
 *
 */
public abstract class ObjectComponent extends OldPageComponent
{
	/** Nome di default */
	public static final String DEFAULT_MODULE_NAME = "object";
	
	/* segnaposto sostituiti negli skeleton dei componenti */
	
	protected static final String LABEL = "@LABEL@";
	protected static final String DATA = "@DATA@";
	protected static final String NAME = "@NAME@";
	public static final String CONTROLLER = "@CONTROLLER@";
	public static final String CLASS = "@CLASS@";
	
	protected static final String NewInstanceBlock = "NEW";
	
	public ObjectComponent(final String componentsPath, final Element data, final String id, final Element interfaceItem, final Element entityItem, HttpServletRequest request, final String componentName)
	{
		// Passes the default name as the module name too, so a component built this way belongs to
		// module "object".
		this(ObjectComponent.DEFAULT_MODULE_NAME, componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}
	
	public ObjectComponent(final String moduleName, final String componentsPath, final Element data, final String id, final Element interfaceItem, final Element entityItem, HttpServletRequest request, final String componentName)
	{
		// Keeps the caller's module name but fixes the default module name to "object".
		this(ObjectComponent.DEFAULT_MODULE_NAME, moduleName, componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}
	
	public ObjectComponent(final String defaultModuleName, final String moduleName, final String componentsPath, final Element data, final String id, final Element interfaceItem, final Element entityItem, HttpServletRequest request, final String componentName)
	{
		super(defaultModuleName, moduleName, componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}
	
	public ObjectComponent(ComponentParams params, String componentsPath, String componentName)
	{
		super(params, componentsPath, componentName);
	}
	
	protected String getModuleName()
	{
		String ret = super.getModuleName();
		// An empty module name ("") becomes "object"; any non-empty value is returned unchanged.
		if (ret.length()==0) ret = ObjectComponent.DEFAULT_MODULE_NAME;
		return ret;
	}
	
	/**
	 * verifica se l'utente ha diritti di scrittura
	 * @param theClass classe da controllare (gli utenti dovrebbero gia' essere stati controllati in precedenza
	 */
	protected boolean writePermissionOnClass(String theClass)
	{	
		// Each call builds a new PermissionsHandler for the user retrieved from the request, so
		// nothing is cached between checks.
		boolean res = new PermissionsHandler(ApplicationLibrary.retrieveCurrentUser(getRequest())).classWriteAccessCheck(theClass);
		return res;
	}
	
	/**
	 * verifica se l'utente ha diritti di lettura
	 * @param theClass classe da controllare (gli utenti dovrebbero gia' essere stati controllati in precedenza
	 */
	protected boolean readPermissionOnClass(String theClass)
	{
		boolean res = new PermissionsHandler(ApplicationLibrary.retrieveCurrentUser(getRequest())).classReadAccessCheck(theClass);
		return res;
	}
	
	protected String asEmpty(String content)
	{
		// Yields an empty table cell only when the content holds "<td" and the components path
		// contains "list"; e.g. "<td>x</td>" under a list path gives "<td>&nbsp;</td>", and the
		// same content under any other path gives "".
		if(content.contains("<td")&& this.getComponentsPath().contains("list"))
			return "<td>&nbsp;</td>";
		else
			return "";
	}
	
	protected boolean isEmpty()
	{
		// True only for text exactly equal to ""; text made only of spaces counts as not empty.
		return getData().getText().equals("");
	}
	
	protected Element getControllerBean(String instanceName) throws DocumentException
	{
		Element controllerBean=BeanCache.getInstance().getControllerBean(instanceName);
		return controllerBean;
	}
	/**
	 * 
	 * @return nome del campo controllore che popola questo campo
	 */
	protected String getPopulatedBy()
	{	
		String populated_by=null;
		Element populatedItem;
		Element controllerBean;
		try {
			// The name of the data element's parent is used as the controller bean's instance
			// name.
			controllerBean=getControllerBean(getData().getParent().getName());
		} catch (DocumentException e) {
			LogService.getInstance().warn("[OBJECT_COMPONENT] Found error while searching Controller: "+getData().getName());
			// A failed lookup is logged and returns null, the same result as finding no populating
			// controller.
			return null;
		}
		
		// Selects every controlled entry, across all items of the bean, whose TARGET_SLOT child
		// text equals this field's element name.
		Collection<Element> controlleds=(Collection) controllerBean.selectNodes(".//item/controls/controlled["+ConstantsController.TARGET_SLOT+"=\""+getData().getName()+"\"]");
		Iterator<Element> cI=controlleds.iterator();
		while(cI.hasNext())
		{
			Element el=cI.next();
			Element action=(Element)el.selectSingleNode("./action");
			// Only the first controlled entry whose action is "populate" counts; later matches are
			// ignored.
			if(action.getText().equals("populate"))
			{
				// From controlled, ../../ climbs through controls to the owning item, whose name
				// child names the controlling field.
				populatedItem=(Element)el.selectSingleNode("../../name");
				populated_by=populatedItem.getText();
				break;
			}	
		}
		return populated_by;
	}
	
		
	/**
	 * 
	 * @return FIELD_VALUE
	 */
	protected String getControlledFieldValue()
	{	
		String field_value=null;
		Element controllerBean;
		try {
			controllerBean=getControllerBean(getData().getParent().getName());
		} catch (DocumentException e) {
			LogService.getInstance().warn("[OBJECT_COMPONENT] Found error while searching Controller: "+getData().getName());
			return null;
		}
		
		Collection<Element> controlleds=(Collection) controllerBean.selectNodes(".//item/controls/controlled["+ConstantsController.TARGET_SLOT+"=\""+getData().getName()+"\"]");
		Iterator<Element> cI=controlleds.iterator();
		while(cI.hasNext())
		{
			Element el=cI.next();
			Element action=(Element)el.selectSingleNode("./action");
			// Reads the FIELD_SLOT child of the same first populate rule that getPopulatedBy
			// finds.
			Element field=(Element)el.selectSingleNode("./"+ConstantsController.FIELD_SLOT);
			if(action.getText().equals("populate"))
			{
				
				field_value=field.getText();
				break;
			}	
		}
		return field_value;
	}
	
	
	protected boolean isController() 
	{
		Element controllerBean;
		try 
		{
			controllerBean=getControllerBean(getData().getParent().getName());
		} 
		catch (DocumentException e) 
		{
			LogService.getInstance().warn("[OBJECT_COMPONENT] Found error while searching Controller: "+getData().getParent().getName());
			// A failed lookup counts as not a controller.
			return false;
		}
		
		// True when any item of the controller bean has a name child equal to this field's element
		// name.
		Element controller=(Element)controllerBean.selectSingleNode(".//item[name=\""+getData().getName()+"\"]");		
		if(controller!=null)
			return true;
		else
			return false;
	}
}
