/*
 * Bundles everything a component needs: module, default module and method names for locating
 * skeletons, class name, the data element, the component id, the entity and interface bean items,
 * and the request. Every field except data is fixed after construction.
 */
package eu.lordedor.serena.presentation.components;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Parametri di costruzione di un componente.
 */
public class ComponentParams {

	private String defaultModuleName;
	private String moduleName;
	private String methodName;
	private String className;
	/**
	 * Protected so RecursiveComponentParams can replace the data after copying.
	 */
	protected Element data;
	/**
	 * Dotted id built by PageComposer, for example "idIstanza.slot".
	 */
	private String componentId;
	private Element entityItem;
	private Element interfaceItem;
	private HttpServletRequest request;

	/**
	 * Values are stored as given, nulls included; readers handle missing ones.
	 */
	public ComponentParams(String defaultModuleName, String moduleName, String methodName, String className, Element data, String componentId,
			Element entityItem, Element interfaceItem, HttpServletRequest request) {
		this.defaultModuleName = defaultModuleName;
		this.moduleName = moduleName;
		this.methodName = methodName;
		this.className = className;
		this.data = data;
		this.componentId = componentId;
		this.entityItem = entityItem;
		this.interfaceItem = interfaceItem;
		this.request = request;
	}

	public String getDefaultModuleName() {
		return defaultModuleName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getClassName() {
		return className;
	}

	public Element getData() {
		return data;
	}

	public String getComponentId() {
		return componentId;
	}

	public Element getEntityItem() {
		return entityItem;
	}

	public Element getInterfaceItem() {
		return interfaceItem;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
