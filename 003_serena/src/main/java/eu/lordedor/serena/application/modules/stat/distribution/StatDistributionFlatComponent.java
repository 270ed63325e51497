/*
 * Renders one data element through the "flat" skeleton, putting a label in place of @CONTENUTO@
 * and the component id in place of @ID@.
 */
package eu.lordedor.serena.application.modules.stat.distribution;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionFlatComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "flat";

	private static final String VALUE_PARAM = "@CONTENUTO@";
	private static final String ID_PARAM = "@ID@";

	public StatDistributionFlatComponent(String componentsPath,
			Element data , String id, Element interfaceItem,
			Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem,request,
				COMPONENT_NAME);

	}

	@Override
	public String getContent(){
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);
		// The label goes in before the id, so an @ID@ text that appears inside the label is also
		// replaced by the id.
		content = content.replace(VALUE_PARAM, retriveDetailLabel(getData().getName()));
		content = content.replace(ID_PARAM, getId());
		return content;
	}

	/**
	 * The label is the text of the interface item's "detail" child; dom4j returns null when that
	 * child is missing, and then the data element's name is used, e.g. no detail child and a data
	 * element named "age" gives "age".
	 */
	private String retriveDetailLabel(String name) {
	    String ret =  getInterfaceItem().elementText("detail");
	    if (ret == null) return name;
        return ret;
    }
}
