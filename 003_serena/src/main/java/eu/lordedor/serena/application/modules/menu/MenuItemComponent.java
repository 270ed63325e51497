/*
 * Renders one menu item into the "system_menu_item" skeleton. The constructor renders the item's
 * template right away. It also records whether the data holds a folding element, which
 * setUpFoldingItems adds for "folding:" links, and whether that element's text is "open", which
 * setUpSelectedItems sets on selected items. getContent fills in the content, the item class and
 * the folding class. The second constructor lets subclasses supply their own component name, which
 * becomes the item class.
 */
package eu.lordedor.serena.application.modules.menu;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class MenuItemComponent extends OldPageComponent {
	private static final String COMPONENT_NAME = "menu_item";
	
	private String innerContent="";
	private boolean folding=false;
	private boolean folding_opened=false;
	
	public MenuItemComponent(String componentsPath, PageComposer composer,
			DefaultTemplate template, Element data, String id,
			Element entityItem, Element interfaceItem, HttpServletRequest request)
			throws ComponentCreatorException {
		this(componentsPath, composer,template, data, id, entityItem, interfaceItem,request, COMPONENT_NAME);
	}
	public MenuItemComponent(String componentsPath, PageComposer composer,
			DefaultTemplate template, Element data, String id,
			Element entityItem, Element interfaceItem, 
			HttpServletRequest request, String componentName)
			throws ComponentCreatorException {
		super(componentsPath, data, id, entityItem, interfaceItem, request, componentName);

		try {
			this.innerContent = composer.applyTemplate(id, template, data, request);
			
			Element xfolding = data.element(MenuModule.FOLDING_TAG);
			if(xfolding != null){
				folding=true;
				// Any other folding text, such as "closed", renders as the closed class.
				if(MenuModule.FOLDING_OPEN.equals(xfolding.getText())) {
					folding_opened=true;
				}
			}
			
		} catch (PageComposerException e) {
			// Only the text of the composer exception is carried into the
			// ComponentCreatorException.
			throw new ComponentCreatorException(e.toString());
		}
	}

	@Override
	public String getContent() {
		String skeleton = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "system_menu_item");
		skeleton = skeleton.replace("@CONTENT@", this.innerContent);
		skeleton = skeleton.replace("@ITEM_CLASS@", getComponentName());
		if(folding){
			skeleton = skeleton.replace("@ITEM_FOLDING@", (folding_opened?MenuModule.FOLDING_OPENED_CLASS:MenuModule.FOLDING_CLOSED_CLASS));
		}else{
			// Items without folding still need the placeholder cleared so that it does not appear
			// literally in the output.
			skeleton = skeleton.replace("@ITEM_FOLDING@", "");
		}
		return skeleton;
	}
	

}
