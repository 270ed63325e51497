/*
 * Builds the href attribute of a menu link from the field text. Absolute, javascript and folding
 * links pass through unchanged. Values containing "//" become a query on the base URL. Values with
 * "nomenu:" lose that prefix and get no module query. Any other value is treated as a relative
 * link that gains a query naming the module and the item ID. The ID comes from the parent item at
 * construction, and every result goes through ModuleLibrary's ampersand and href replacements.
 */
package eu.lordedor.serena.application.modules.menu;

import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class MenuHrefComponent extends OldPageComponent {
	private static final String COMPONENT_NAME = "menu_href";

	private static final String BASE_URL_PARAM = "@BASE_URL@";
	private static final String DATA_PARAM = "@DATA@";
	private static final String MODULE_PARAM = "@MODULE@";
	private static final String ID_MENU_PARAM = "@ID@";
	private static final String NO_MENU_PREFIX = "nomenu:";
	
	private String dataId="";
	
	public MenuHrefComponent(String moduleName,
			String componentsPath, Element data, String prefissoId,
			Element entityItem, Element interfaceItem, HttpServletRequest request) {
		super(moduleName, componentsPath, data, prefissoId, entityItem, interfaceItem, request, COMPONENT_NAME);
		
		// The link field sits inside its menu item element, so the item's ID child supplies the
		// value placed at @ID@.
		this.setDataId(data.getParent().elementText("ID"));
	}
	
	@Override
	public String getContent() {
		
		String ret = "";
		String data = getData().getText();

		// An empty field gives an empty string, which still passes through the two replacements at
		// the end.
		if(data.length()!=0){
			if (data.startsWith("http://") || data.startsWith("https://")){
				ret = "href=\"" + data + "\"";
			}else if (data.startsWith("javascript:") || data.startsWith("folding:")){
				ret = "href=\"" + data + "\"";
			}else if(data.contains("//")){//EXT
				
				// Example: "a//b c" becomes "?q=a&amp;b%20c". It now holds "?", so the module
				// query is appended after "&amp;".
				data = "?q=" + encodeUrl(data);
				ret = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
				// Used when no menu_href skeleton exists. With module name menu and ID 7 it gives
				// href="<base>?q=a&amp;b%20c&amp;q=menu/menu/ID=7".
				if(0==ret.length()) ret = "href=\""+BASE_URL_PARAM+DATA_PARAM+"q="+MODULE_PARAM+"/"+"menu"+"/ID="+ID_MENU_PARAM+"\""; 
				ret = ret.replace(BASE_URL_PARAM, ConstantsBaseLibrary.getBaseURL());
				
				if(data.contains("?"))ret = ret.replace(DATA_PARAM, data+"&amp;");
				else ret = ret.replace(DATA_PARAM, data+"?");
				ret = ret.replace(MODULE_PARAM, getModuleName());
				ret = ret.replace(ID_MENU_PARAM, getDataId());
				
			}else if(data.contains(NO_MENU_PREFIX)){//NO Menu
				
				ret = "href=\"" + data.replace(NO_MENU_PREFIX, "") + "\"";
				
			}else{
				// Relative links keep their path and gain the module query. With module name menu
				// and ID 7, "page" gives href="page?q=menu/menu/ID=7" and "page?x=1" gives
				// "page?x=1&amp;q=menu/menu/ID=7".
				ret = "href=\""+DATA_PARAM+"q="+MODULE_PARAM+"/"+"menu"+"/ID="+ID_MENU_PARAM+"\"";
				if(data.contains("?"))ret = ret.replace(DATA_PARAM, data+"&amp;");
				else ret = ret.replace(DATA_PARAM, data+"?");
				
				ret = ret.replace(MODULE_PARAM, getModuleName());
				ret = ret.replace(ID_MENU_PARAM, getDataId());
			}
		}
		
		ret = ModuleLibrary.replaceWithAccessibleAmpersand(ret);
		ret = ModuleLibrary.replaceWithAccessibleHref(ret);
		
		return ret;
	}
	
	/**
	 * Only spaces and "//" are translated. Every other character is left as it is, so "a//b c"
	 * becomes "a&amp;b%20c".
	 */
	private String encodeUrl(String dirtyUrl) {
		String ret = dirtyUrl.replace(" ", "%20");
		ret = ret.replace("//", "&amp;");
		
		return ret;
	}

	private String getDataId() {
		return dataId;
	}

	private void setDataId(String dataId) {
		this.dataId = dataId;
	}
}
