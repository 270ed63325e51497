/*
 * Base for components built from separate values instead of a ComponentParams. Every constructor
 * ends in the nine-argument one. The ComponentParams variant also keeps the params, which
 * getMethodName and getClassName prefer over values derived from the components path and the data
 * element. Helpers read the data text with an interface default and find sibling slots in the same
 * instance.
 */
package eu.lordedor.serena.presentation.components;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Componente di pagina costruito da dati, id e item di interfaccia ed entita'.
 */
public abstract class OldPageComponent extends PageComponent {

	/**
	 * Never null: the constructor maps null to "".
	 */
	private String moduleName = "";
	private String componentsPath;
	private Element data;
	private String id;
	private Element interfaceItem;
	private Element entityItem;
	private HttpServletRequest request;
	private String componentName;
	private ComponentParams params;

	public OldPageComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request,
			String componentName) {
		// Default and module names both become "".
		this("", "", componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}

	public OldPageComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem,
			HttpServletRequest request, String componentName) {
		this("", moduleName, componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}

	public OldPageComponent(String defaultModuleName, String moduleName, String componentsPath, Element data, String id, Element interfaceItem,
			Element entityItem, HttpServletRequest request, String componentName) {
		// Normalised so getModuleName can be concatenated without null checks.
		if (moduleName == null) {
			this.moduleName = "";
		} else {
			this.moduleName = moduleName;
		}
		this.componentsPath = componentsPath;
		this.data = data;
		this.id = id;
		this.interfaceItem = interfaceItem;
		this.entityItem = entityItem;
		this.request = request;
		this.componentName = componentName;
	}

	public OldPageComponent(ComponentParams params, String componentsPath, String componentName) {
		this(params.getDefaultModuleName(), params.getModuleName(), componentsPath, params.getData(), params.getComponentId(),
				params.getInterfaceItem(), params.getEntityItem(), params.getRequest(), componentName);
		// Set only after delegation; the other constructors leave params null, which sends the
		// getters to their fallbacks.
		this.params = params;
	}

	protected String getComponentsPath() {
		return componentsPath;
	}

	protected String getComponentName() {
		return componentName;
	}

	protected Element getData() {
		return data;
	}

	protected String getId() {
		return id;
	}

	protected Element getInterfaceItem() {
		return interfaceItem;
	}

	protected Element getEntityItem() {
		return entityItem;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	/** "" se non indicato. */
	protected String getModuleName() {
		return moduleName;
	}

	/** Dai parametri, altrimenti l'ultimo tratto del percorso dei componenti. */
	protected String getMethodName() {
		// A method name in the params takes priority even when a components path exists.
		if (params != null && params.getMethodName() != null)
			return params.getMethodName();
		if (componentsPath == null) {
			return "";
		}
		// "components/shop/edit" gives "edit". Without '/', lastIndexOf is -1 and the whole path
		// is returned.
		return componentsPath.substring(componentsPath.lastIndexOf('/') + 1);
	}

	/** Dai parametri, altrimenti il nome dell'elemento dati. */
	protected String getClassName() {
		if (params != null && params.getClassName() != null)
			return params.getClassName();
		if (data == null) {
			return "";
		}
		// For a data element named Order this returns "Order".
		return data.getName();
	}

	protected ComponentParams getParams() {
		return params;
	}

	/** Testo del dato, o il parametro "default" dell'interfaccia se vuoto. */
	protected String getDataValueOrDefault() {
		String ret = "";
		if (data != null) {
			ret = data.getText();
		}
		// Empty text counts as missing: data "" with an interface default of "0" returns "0". The
		// result is never null.
		if (ret.length() == 0) {
			String def = ComponentLibrary.getStringParam("default", interfaceItem);
			if (def != null)
				ret = def;
		}
		return ret;
	}

	/** Slot fratello name dell'istanza che contiene questo dato. */
	protected Element getInstanceItem(String name) {
		// The data element's parent is the instance holding this slot. Without one there is no
		// sibling to find.
		if (data == null || data.getParent() == null) {
			return null;
		}
		// Returns the first child with that name; for data in slot price, getInstanceItem("qty")
		// returns the sibling qty element.
		return data.getParent().element(name);
	}

	/** Come getInstanceItem. */
	protected Element getBrotherData(String name) {
		return getInstanceItem(name);
	}
}
