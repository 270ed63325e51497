/*
 * Abstract factory that PageComposer calls once per data child. The composer picks the container,
 * instance or ground method from whether the template has a sub-entity for the tag and whether the
 * current data is an instance. The module, default module and method names stored here locate
 * skeleton folders through getComponentsPath. createFlatComponent is the shared fallback
 * rendering.
 */
package eu.lordedor.serena.presentation.components;

import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

/**
 * Crea i componenti che il PageComposer chiede per i dati: contenitori (slot con
 * sotto-entita'), istanze e componenti di base (@tag_slot@).
 */
public abstract class ComponentCreator implements Serializable {

	private static final long serialVersionUID = 1L;

	private String defaultModuleName;
	private String moduleName;
	private String methodName;

	public ComponentCreator(String moduleName, String methodName) {
		// The module also serves as its own default module.
		this(moduleName, moduleName, methodName, null);
	}

	/**
	 * className is accepted but not stored.
	 */
	public ComponentCreator(String defaultModuleName, String moduleName, String methodName, String className) {
		this.defaultModuleName = defaultModuleName;
		this.moduleName = moduleName;
		this.methodName = methodName;
	}

	public abstract PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException;

	public abstract PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request)
			throws ComponentCreatorException;

	public abstract PageComponent createGroundComponent(String className, Element data, String prefissoId, Element entityItem,
			Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException;

	/** Resa di base: il testo del dato, con i caratteri HTML protetti. */
	public PageComponent createFlatComponent(String className, final Element data, String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		// Text is computed only when getContent is called, so it reflects the element at that
		// moment.
		return new PageComponent() {
			public String getContent() {
				// A null data element gives "" rather than failing.
				if (data == null) {
					return "";
				}
				// Escaping keeps markup characters in the data from being read as HTML.
				return StringEscapeUtils.escapeHtml(data.getText());
			}
		};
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

	/** components/&lt;modulo&gt;/&lt;metodo&gt;, o quello del modulo di default. */
	public String getComponentsPath() {
		// With module "shop" and method "edit" this gives components/shop/edit when that folder
		// exists under the template directory, otherwise components/<default>/edit. Empty or null
		// parts are dropped from the path.
		return ComponentLibrary.createComponentsPath(getDefaultModuleName(), getModuleName(), getMethodName());
	}
}
