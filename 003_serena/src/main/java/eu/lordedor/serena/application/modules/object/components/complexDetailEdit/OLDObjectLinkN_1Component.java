/*
 * Renders the N-1 link field of a detail_edit page by filling the "linkN-1" skeleton's
 * placeholders. It takes these from the interface item (label, help, needed flag) and the entity
 * item (type, target class and attribute), and builds the option list from the record data. The
 * link to the target's detail_edit page is made from the same entity parameters plus the parent
 * record's ID.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.modules.object.components.common.ObjectLinkN_1Component;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Classe che modella un link N-1 dentro un detail_edit.
 * 
 *
 */
public class OLDObjectLinkN_1Component extends ObjectLinkN_1Component {

	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_TYPE = "@CHK_TYPE@";
    private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
    private static final String CHK_NAME = "@CHK_NAME@";    
    private static final String BASE_LINK_DETAIL_EDIT = "?q=@MODULE@/detail_edit&amp;p=@params@";
    private static final String PARAMS = "@params@";

    /** chiave per l'help */
    private static final String HELP             ="@HELP@";
    
    String id = "";
	
	public OLDObjectLinkN_1Component(String componentsPath, Element data, String id, Element interfaceItem, 
			Element entityItem, HttpServletRequest request){
		super(componentsPath, data, id, interfaceItem, entityItem, request);		
		this.id = id;
	}

	/**
	 * Prendiamo il contenuto del componente 'linkN-1'
	 * 
	 * 
	 * @return String il contenuto modificato
	 */
	@Override
	public String getContent(){
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "linkN-1");
		String label = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
		String name = id;
		
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
	    // A missing detail_help parameter blanks the placeholder, so no @HELP@ text reaches the
	    // page.
	    if (help!=null){content = content.replace(HELP, help);}
		else{content = content.replace(HELP, "");}

		// One flag sets both the CSS class (object-needed or object-optional) and the client check
		// value (true or false), so the two always agree.
		if (ComponentLibrary.getBooleanParam("needed", getInterfaceItem())) {
			content = content.replace(NEEDED, "object-needed");
			content = content.replace(CHK_NOT_NULL, "true");
		} else {
			content = content.replace(NEEDED, "object-optional");
			content = content.replace(CHK_NOT_NULL, "false");
		}

		content = content.replace(CHK_TYPE, ComponentLibrary.getStringParam("type", getEntityItem()));
		content = content.replace(CHK_NAME, name);
		content = content.replace("@LABEL@", label);
                content = content.replace("@NAME@", name);
		
		String codomainClass = ComponentLibrary.getStringXSerenaParam("class",getEntityItem());
		// The value picked here is passed to getOptions, together with the codomain class.
		String selectedVal = retrieveSelectedValue(codomainClass);
		content = content.replace("@OPTIONS@", getOptions(codomainClass, selectedVal));

		String targetClass = ComponentLibrary.getStringXSerenaParam("class",getEntityItem());
		String targetAttribute = ComponentLibrary.getStringXSerenaParam("target", getEntityItem());
		// Builds "<class>/_m_<class>" from the same class parameter read for the options.
		String paramsStr1 = new StringBuilder().append(targetClass).toString();
		paramsStr1 = new StringBuilder(paramsStr1).append("/_m_")
                            .append(targetClass).toString();		
		String paramsStr2 = new StringBuilder("_a_").append(targetAttribute).toString();
		
		// The second part chains _a_target, _c_entity class, _a_ID and _v_parent ID. For example,
		// class Car, target owner, entity class Person and ID text 7 give
		// p=Car/_m_Car&amp;a=_a_owner/_c_Person/_a_ID/_v_7.
		paramsStr2 = new StringBuilder(paramsStr2).append("/_c_").append(ComponentLibrary.getXSerenaParamClass(getEntityItem())).toString();
		String domainAttribute = "ID";
		paramsStr2 = new StringBuilder(paramsStr2).append("/_a_").append(domainAttribute).toString();
		
		Element parentdomainAttribute=getInstanceItem(domainAttribute);
		// A record with no ID item yields an empty _v_ segment instead of failing.
		String parentDomainValue = (parentdomainAttribute != null) ? parentdomainAttribute.getText() : "";
		paramsStr2 = new StringBuilder(paramsStr2).append("/_v_").append(parentDomainValue).toString();
		
		String tmpHref = ConstantsBaseLibrary.getBaseURL()
                + BASE_LINK_DETAIL_EDIT.replace(PARAMS, new StringBuilder(paramsStr1).append("&amp;").append("a").append("=").append(paramsStr2).toString());

        content = content.replace("@OBJECT_DETAIL_EDIT_LINK@", tmpHref);

		return content;
	}
	
	/**
	 * If the data has a child named after the codomain class, returns that child's ID text.
	 * Otherwise it returns the data's own text. Any exception leaves the result as "".
	 */
	private String retrieveSelectedValue(String codomainClass){
		String ret = "";
		
		try{
			Element codomainElement = getData().element(codomainClass); 
			if(codomainElement != null){
				ret = codomainElement.elementText("ID"); 
			} else {
				ret = getData().getText();
			}

		}catch(Exception e){
			
		}		
		
		return ret;
	}
}
