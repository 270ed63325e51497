/*
 * Renders a date field as a read-only label by filling the "date" skeleton with a display text and
 * the component id. The text is the interface item's "detail" child, or the data element's name
 * when that child is absent.
 */
package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatTimeseriesDateComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "date";
	private static final String VALUE_PARAM = "@CONTENUTO@";
	private static final String ID_PARAM = "@ID@";

	public StatTimeseriesDateComponent(String componentsPath, Element data, String id, Element interfaceItem,
			Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem,request,COMPONENT_NAME);
	}

	public String getContent() {
		// inserisco la data usando lo skeleton
		String content =  ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		// sostituisco la data e l'id
		content = content.replace(VALUE_PARAM, retriveDetailLabel(getData().getName()));
		content = content.replace(ID_PARAM, getId());

		return content;
	}
	@SuppressWarnings("unchecked")
	private String retriveDetailLabel(String def){
		String ret = getInterfaceItem().elementText("detail");
		if (ret==null)
			return def;
		return ret;
	}
}
