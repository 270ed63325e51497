package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.application.modules.object.components.ObjectComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * 
 * E' il motore che opera la trasformazione dai dati ai blocchi che saranno
 * usati per la composizione della pagina selettore di un oggetto
 * 
 */
public class CrmSelectorComponentCreator extends ObjectComponentCreator {

	/**
	 * The creator is Serializable; keep this value unless the serialized form is meant to change.
	 */
	private static final long serialVersionUID = 7215968153894693714L;

	/**
	 * 
	 * @param moduleName
	 *            nome del modulo gestito dal creatore di componenti
	 * @param defaultModuleName
	 *            nome del modulo di default (ossia quello che estende quello di
	 *            riferimento, se presente)
	 * 
	 * @param methodName
	 *            nome della 'subaction' della action, ossia della pagina
	 */
	public CrmSelectorComponentCreator(String defaultModuleName,
			String moduleName, String methodName) {
		// The arguments are passed on in the order this constructor takes them, default module
		// first. The fourth argument is always an empty string here.
		super(defaultModuleName, moduleName, methodName, "");
	}

	/**
	 * className is not consulted: the selector always builds a CrmSelectorContainerComponent,
	 * whatever class is requested.
	 */
	public PageComponent createContainerComponent(String className,
			PageComposer pc, DefaultTemplate dt, Element data,
			String prefissoId, Element entity, Element interfaceElement,
			HttpServletRequest request) throws ComponentCreatorException {
		return new CrmSelectorContainerComponent(getComponentsPath(), pc, dt,
				data, prefissoId, entity, interfaceElement, request);
	}

	/**
	 * The module name is passed down because the decode and tag blocks chosen by the ground
	 * component build their template paths from it.
	 */
	public PageComponent createGroundComponent(String className, Element data,
			String prefissoId, Element entity, Element interfaceElement,
			HttpServletRequest request) throws ComponentCreatorException {
		return new CrmSelectorGroundComponent(getModuleName(),
				getComponentsPath(), data, prefissoId, entity,
				interfaceElement, request);
	}

	public PageComponent createInstanceComponent(String className,
			PageComposer pc, DefaultTemplate dt, Element data,
			String prefissoId, Element instanceEntityElement,
			Element instanceInterfaceElement, Element containerEntityElement,
			Element containerInterfaceElement, HttpServletRequest request)
			throws ComponentCreatorException {
		// The container's entity and interface become the target elements of the instance, while
		// the instance's own entity describes the relation.
		return new CrmSelectorInstanceComponent(getComponentsPath(), pc, dt,
				data, prefissoId, instanceEntityElement,
				instanceInterfaceElement, containerEntityElement,
				containerInterfaceElement, request);
	}

}
