/*
 * Renders a plain field as a label in the "flat" skeleton. The skeleton gets the field's own id
 * and its parent's id, which is derived by cutting the id at its last dot. The label text is the
 * interface item's "detail" child, or the data element's name when that child is missing.
 */
package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatTimeseriesFlatComponent extends ObjectComponent {

	private static final String COMPONENT_NAME = "flat";
	private static final String VALUE_PARAM = "@CONTENUTO@";
	private static final String ID_PARAM = "@ID@";
	private static final String PARENT_ID_PARAM = "@PARENT_ID@";

	public StatTimeseriesFlatComponent(String componentsPath, Element data, String id, Element interfaceItem,
			Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem,request,COMPONENT_NAME);
	}

	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		
		// per lo script serve sapere l'id del padre
		content = content.replace(VALUE_PARAM, retriveDetailLabel(getData().getName()));
		content = content.replace(ID_PARAM, getId());
		// Example: an id of "form.row.field" gives "form.row". An id with no dot makes lastIndexOf
		// return -1, and substring then throws StringIndexOutOfBoundsException.
		content = content.replace(PARENT_ID_PARAM, getId().substring(0,getId().lastIndexOf(".")));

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
