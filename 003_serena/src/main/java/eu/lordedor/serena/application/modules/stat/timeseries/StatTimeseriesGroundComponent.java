/*
 * Picks a renderer for one field from the integer type in the entity item. Date and date-time
 * types use the date component. The eight link kinds share the many-to-one select. Every other
 * type uses the flat label. The chosen component renders inside the constructor, and the resulting
 * markup is stored for getContent.
 */
package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatTimeseriesGroundComponent extends OldPageComponent {
	private String content = "";
	
	public StatTimeseriesGroundComponent(String componentsPath, Element data, String id, Element entityItem,
			Element interfaceItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request,"");
		ObjectComponent objectComponent = null;
		ObjectComponent specialObjectComponent = null;
		// estraggo il type dall'entityitem
		int type = ComponentLibrary.getIntParam("type", entityItem);
		switch (type) {
		case ConstantsEntityBean.CAMPO_DATA: // data
		case ConstantsEntityBean.CAMPO_DATA_ORA: // data
			objectComponent = new StatTimeseriesDateComponent(getComponentsPath(), data, id, interfaceItem,
					entityItem, request);
			break;
		// select sull'oggetto collegato
		case ConstantsEntityBean.CAMPO_LINKN_1:
		case ConstantsEntityBean.CAMPO_LINK1_1:
		case ConstantsEntityBean.CAMPO_LINK1_N:
		case ConstantsEntityBean.CAMPO_LINKM_N:
		case ConstantsEntityBean.CAMPO_LINK1_1_PRECARICATO:
		case ConstantsEntityBean.CAMPO_LINKN_1_PRECARICATO:
		case ConstantsEntityBean.CAMPO_LINK1_N_PRECARICATO:
		case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO:
			objectComponent = new StatLinkN_1Component(getComponentsPath(), data, id, interfaceItem, entityItem,
					request);
			break;
		// Any value not matched above, including unknown type codes, falls back to the flat label.
		default:
			objectComponent = new StatTimeseriesFlatComponent(getComponentsPath(), data, id, interfaceItem,
					entityItem, request);
			break;
		}
		// Rendering happens once, here, so later changes to data or interfaceItem do not show up
		// in getContent.
		content = objectComponent.getContent();
		if (specialObjectComponent != null){
			content += specialObjectComponent.getContent();
		}
	}
	
	public String getContent() {
		return content;
	}
}
