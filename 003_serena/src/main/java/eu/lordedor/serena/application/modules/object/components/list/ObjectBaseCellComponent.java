/*
 * Renders one list-view cell for a data element. When the interface item's list_active_field
 * parameter is "1", the work goes to a link component built by createLinkComponent from the same
 * inputs and doParam. Otherwise the base-cell skeleton gets the element name, its text cut to 1000
 * characters and HTML-escaped, and the interface item's "list" label. Empty data is passed to
 * asEmpty together with the unfilled skeleton.
 */
package eu.lordedor.serena.application.modules.object.components.list;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Class ObjectBaseCellComponent is used to return the cell content for the
 * list view, basically only the data.
 */
public class ObjectBaseCellComponent extends ObjectComponent {

	/**
	 * Also returned by the list-view query- and XPath-defined link components as their component
	 * name, so all of them share this skeleton.
	 */
	protected static final String COMPONENT_NAME = "base-cell";

    /**
     * Skeleton placeholders; String.replace fills every occurrence of each one.
     */
    private static final String LABEL = "@LABEL@";
	protected static final String DATA = "@DATA@";
    protected static final String NAME = "@NAME@";
    
    protected static final int MAX_STRING_SIZE = 1000;
    
    /**
     * Stays null when the shorter constructor is used; it is forwarded unchanged to the link
     * component, where null selects the plain detail link.
     */
    protected String doParam = null;

    public ObjectBaseCellComponent(String moduleName, String componentsPath,
            Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
        this(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, null);
    }
	/**
	 * Class ObjectBaseCellComponent constructor.
	 */
	public ObjectBaseCellComponent(String moduleName, String componentsPath,
			Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request, String doParam) {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
        
        this.doParam = doParam; 
	}

	/**
	 * Gets the content of the component.
	 */
	public String getContent() {
    	// Only the exact string "1" turns the cell into a link, and the link component loads its
    	// own base-link skeleton.
    	if (ComponentLibrary.getStringParam("list_active_field",getInterfaceItem()).equals("1")){
    		return createLinkComponent(this.getModuleName(),this.getComponentsPath(),this.getData(),this.getId(),this.getInterfaceItem(), this.getEntityItem(),this.getRequest(), this.doParam).getContent(); 
		}

		String content = ComponentLibrary.getComponentSkeleton(
				getComponentsPath(), COMPONENT_NAME);

		String theValue = getData().getText();
		
		// The skeleton is already loaded here, so asEmpty receives it with every placeholder still
		// in place.
		if (isEmpty()) {
		    return asEmpty(content);
		}
		
        // A 1500-character value keeps its first 1000 characters; cutting before escaping means an
        // entity such as &amp; is never split, though the escaped text can exceed 1000.
        if (theValue.length()>MAX_STRING_SIZE) {
            theValue = theValue.substring(0,MAX_STRING_SIZE);
        }
		
        String theName = getData().getName();
        
        content = content.replace(NAME, theName);
		content = content.replace(DATA, escapeHtml(theValue));

		String label = ComponentLibrary.getStringParam("list", getInterfaceItem());

		content = content.replace(LABEL, label);

		return content;
	}

	/**
	 * Escapes the five characters that are special in HTML text and quoted attributes, so a<b
	 * becomes a&lt;b. All other characters pass unchanged.
	 */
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

	/**
	 * Public factory for the active-field path; overriding it changes which component renders the
	 * link.
	 */
	public OldPageComponent createLinkComponent(String moduleName, String componentsPath,
			Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request, String doParam) {
		return new ObjectLinkComponent(moduleName, componentsPath,
				data, id, interfaceItem, entityItem, request, doParam);
	}
}
