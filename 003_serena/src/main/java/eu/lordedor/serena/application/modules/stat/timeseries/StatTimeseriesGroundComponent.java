package eu.lordedor.serena.application.modules.stat.timeseries;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Picks a renderer from the entity "type" and caches its output at construction.
 */
public class StatTimeseriesGroundComponent extends OldPageComponent {
	private String content = "";
	
	public StatTimeseriesGroundComponent(String componentsPath, Element data, String id, Element entityItem,
			Element interfaceItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request,"");
		ObjectComponent objectComponent = null;
		ObjectComponent specialObjectComponent = null;
		// estraggo il type dall'entityitem
		int type = ComponentLibrary.getIntParam("type", entityItem);
		// Types 3 and 33 render as dates. 6, 7, 8, 11, 13, 17, 18 and 19 render as linked-object
		// selects. Any other type renders flat.
		switch (type) {
		case 3: // data
		case 33: // data
			objectComponent = new StatTimeseriesDateComponent(getComponentsPath(), data, id, interfaceItem,
					entityItem, request);
			break;
		// select sull'oggetto collegato
		case 6:
		case 7:
		case 8:
		case 11:
		case 13:
		case 17:
		case 18:
		case 19:
			objectComponent = new StatLinkN_1Component(getComponentsPath(), data, id, interfaceItem, entityItem,
					request);
			break;
		default:
			objectComponent = new StatTimeseriesFlatComponent(getComponentsPath(), data, id, interfaceItem,
					entityItem, request);
			break;
		}
		// Rendered once here. Later calls to getContent return this string without rendering
		// again.
		content = objectComponent.getContent();
		if (specialObjectComponent != null){
			content += specialObjectComponent.getContent();
		}
	}
	
	public String getContent() {
		return content;
	}
}
