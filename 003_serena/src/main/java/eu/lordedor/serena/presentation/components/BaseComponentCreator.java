/*
 * Generic creator for PageComposer. Containers and instances hand their sub-template and child
 * data back to the composer passed in, then wrap the composed text in the "container" or "istance"
 * skeleton found under the components path. Ground data gets the inherited flat rendering.
 */
package eu.lordedor.serena.presentation.components;

import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Creatore generico: contenitori e istanze compongono la propria sotto-entita' (dentro gli
 * skeleton "container"/"istance" se esistono, al posto di @CONTENUTO@), i dati di base sono testo.
 */
public class BaseComponentCreator extends ComponentCreator {

	private static final long serialVersionUID = 1L;

	public BaseComponentCreator(String defaultModuleName, String moduleName, String methodName) {
		// No class name is given, so no class-specific setup applies.
		super(defaultModuleName, moduleName, methodName, null);
	}

	public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request) throws ComponentCreatorException {
		// The slot id is passed as prefissoId. The composer checks the last dotted segment of that
		// id to decide whether the data is an instance.
		return wrap("container", composer.applyTemplate(prefissoId, template, data, request));
	}

	public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data,
			String prefissoId, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request)
			throws ComponentCreatorException {
		// Here prefissoId is the instance id built by the composer, so the nested level treats its
		// children as slots.
		return wrap("istance", composer.applyTemplate(prefissoId, template, data, request));
	}

	public PageComponent createGroundComponent(String className, Element data, String prefissoId, Element entityItem, Element interfaceItem,
			HttpServletRequest request) throws ComponentCreatorException {
		// Ground data is rendered as plain escaped text.
		return createFlatComponent(className, data, prefissoId, entityItem, interfaceItem, request);
	}

	/* content dentro lo skeleton indicato, o content da solo se lo skeleton manca */
	private PageComponent wrap(String skeletonName, String content) {
		// An empty result means the skeleton is missing or unreadable, and the content is then
		// used bare.
		String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), skeletonName);
		String contenuto = content;
		if (skeleton.length() > 0) {
			// With skeleton "<div>@CONTENUTO@</div>" and content "x" the result is "<div>x</div>";
			// every occurrence is replaced.
			contenuto = skeleton.replace("@CONTENUTO@", content);
		}
		// A final copy is needed because the anonymous class captures it and contenuto is
		// reassigned.
		final String ret = contenuto;
		return new PageComponent() {
			public String getContent() {
				return ret;
			}
		};
	}
}
