/*
 * Renders a list cell as a link to an object's detail or edit page. getContent fills the base-link
 * skeleton with the label, the escaped value as title and link text, the element name and an href.
 * It then builds the p parameter from the target class and the instance ID. retrieveHref chooses
 * the URL pattern from doParam and from the edit method registered for the parent element's name.
 */
package eu.lordedor.serena.application.modules.object.components.list;

import eu.lordedor.serena.application.modules.object.ObjectMethod;
import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectLinkComponent extends ObjectComponent {

	public static final String COMPONENT_NAME = "base-link";

	public static final String LABEL = "@LABEL@";
	protected static final String NAME = "@NAME@";
	public static final String TITLE_LABEL 			= "@TITLE_LABEL@";
	public static final String HREF 				= "@OBJECT_DETAIL_LINK@";
	public static final String LINK_LABEL 			= "@LINK_LABEL@";
	public static final String ID_TAG				= "@ID@";
	public static final String MODULE_NAME_PARAM    = "@MODULE@";
	public static final String PARAMS				= "@PARAMS@";
	public static final String BASE_LINK = "?q="+ MODULE_NAME_PARAM+"/detail&amp;p="+PARAMS;
	private static final String BASE_LINK_EDIT = "?q="+ MODULE_NAME_PARAM+"/detail_edit&amp;p="+PARAMS;
	
	/**
	 * Carries the class and ID in the path instead of a p parameter; both markers are replaced
	 * inside retrieveHref.
	 */
	private static final String BASE_LINK_COMPLEX_EDIT = "?q="+ MODULE_NAME_PARAM+"/complex_detail_edit/CLS=@CLS@/ID=@ID@";
    
    protected String doParam = null;
	
    public ObjectLinkComponent(String moduleName, String componentsPath, Element data, String id,
    Element interfaceItem, Element entityItem, HttpServletRequest request) {
	    super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
    }
    
	public ObjectLinkComponent(String moduleName, String componentsPath, Element data, String id,
			Element interfaceItem, Element entityItem, HttpServletRequest request, String doParam) {
		super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
		
		this.doParam = doParam; 
	}

	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), COMPONENT_NAME);
		
		String label = ComponentLibrary.getStringParam("list",getInterfaceItem());
		String value = getData().getText();
		// The href is inserted before PARAMS and ID_TAG are replaced, so the @PARAMS@ it contains
		// is filled by the later replacements; swapping the order would leave the marker in the
		// link.
		String href = retrieveHref(doParam);

		content = content.replace(LABEL, label);
		// Double quotes are turned into single quotes before escaping, so a " in the value ends up
		// as &#39; in the title rather than &quot;.
		content = content.replace(TITLE_LABEL, escapeHtml(value.replace("\"", "'")));
		content = content.replace(LINK_LABEL, escapeHtml(value));
		content = content.replace(HREF, href);
		
        String theName = getData().getName();		
        content = content.replace(NAME, theName);
		
		// PARAMS has the form CLASS/_a_ID/_v_<id value>
		String targetClass = retrieveTargetClass();
		String paramsStr = targetClass + "/";
		String attrName = "ID";
		paramsStr += "_a_" + attrName + "/"; 
		// With target class Person and an ID sibling holding 42, paramsStr becomes
		// Person/_a_ID/_v_42.
		String attrVal = getInstanceItem(attrName).getText();
		paramsStr += "_v_" + attrVal;
		
		content = content.replace(ID_TAG, attrVal);
		content = content.replace(PARAMS, paramsStr);
		return content;
	}
	
	/**
	 * A non-null doParam selects an edit link. The edit method is looked up by the parent
	 * element's name, and "complex_detail_edit" yields the path form with that name and the ID
	 * sibling's text. Any other method yields detail_edit with d=doParam. Null yields the plain
	 * detail link.
	 */
	public String retrieveHref(String doParam){
		String ret = ConstantsBaseLibrary.getBaseURL();
		if (doParam != null) {
			String edit_method = ObjectMethod.retrieveEditMethod(getData().getParent().getName());
			if (edit_method.equals("complex_detail_edit")){
				ret = BASE_LINK_COMPLEX_EDIT.replace("@CLS@", getData().getParent().getName()).replace("@ID@",getBrotherData("ID").getText());
			} else {
				ret = BASE_LINK_EDIT + "&amp;d=" + doParam;
			}
		} else {
			ret = BASE_LINK;
		}
		ret = ret.replace(MODULE_NAME_PARAM,getModuleName());
		return ret;
	}
	
	/**
	 * Same choice as retrieveHref for the simple forms, without the edit-method lookup, so it
	 * never produces the complex edit link.
	 */
	public String createLocalBaseLink(String doParam) {
		String ret = null;
		if (doParam != null) {
			ret = BASE_LINK_EDIT + "&amp;d=" + doParam;
		} else {
			ret = BASE_LINK;
		}
		ret = ret.replace(MODULE_NAME_PARAM,getModuleName());
		return ret;
	}
    
    /**
     * Protected so subclasses can target another class; the default reads the class parameter from
     * the entity item.
     */
    protected String retrieveTargetClass(){
        return  ComponentLibrary.getXSerenaParamClass(getEntityItem());
    }

	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
