/*
 * Renders a many-to-one link field as a select by filling placeholders in the "linkN-1" skeleton.
 * The label, help text, required flag, type and attribute name come from the interface and entity
 * XML items. The option list has the currently linked ID preselected. Each replace runs on the
 * string returned by the previous one, so every value lands wherever its token appears in the
 * skeleton.
 */
package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.application.modules.object.components.common.ObjectLinkN_1Component;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatLinkN_1Component extends ObjectLinkN_1Component {

	// PARAMETRI INPUT
	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String CHK_NAME = "@CHK_NAME@";
	private static final String HELP = "@HELP@";

	public StatLinkN_1Component(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request);
	}

	@SuppressWarnings("unchecked")
	public String getContent() {
		// parametri
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "linkN-1");
		String lbl = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());// etichetta
		String attr_name = ComponentLibrary.getStringParam("name", getInterfaceItem());// nome attributo
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());// help in linea
		// A missing help text is replaced with an empty string so the raw token never reaches the
		// output.
		if (help != null)
			content = content.replace(HELP, help);
		else
			content = content.replace(HELP, "");

		// The same "needed" flag drives both the marker value and the not-null check, so the two
		// always agree.
		if (ComponentLibrary.getBooleanParam("needed", getInterfaceItem())) {
			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		} else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}

		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
		content = content.replace(CHK_NAME, attr_name);
		content = content.replace("@LABEL@", lbl);

		String objectTag = getId();
		String codomain = getEntityItem().elementText("codomain");

		// Example: an id of "row.1" with codomain "X" yields the field name
		// "row.1.#ID_X#_#obj_.ID".
		objectTag += "." + "#" + "ID_" + codomain + "#" + "_" + "#" + "obj_." + "ID";
		content = content.replace("@NAME@", objectTag);

		// genera la select
		String val = "";
		String objectName = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
		// valore selezionato, se presente nei dati
		try {
			// dom4j element() returns null when the data has no child named objectName, so the
			// chained elementText call throws; the catch then leaves val empty and no option is
			// preselected.
			val = getData().element(objectName).elementText("ID");
		} catch (Exception ex) {
			;
		}

		// The inherited getOptions builds the option markup from the linked class name and the
		// selected ID.
		String options = this.getOptions(objectName, val);
		content = content.replace("@OPTIONS@", options);
		// I linkN-1 non hanno il detail edit link
		content = content.replace("@OBJECT_DETAIL_EDIT_LINK@", "");
		return content;
	}

}
