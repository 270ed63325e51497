/*
 * Renders a field whose value is computed by an XPath expression over the instance that holds the
 * data element. getContent reads the expression from the target param of the entity item's xml
 * element and evaluates it with the parent of the data element as context. It turns the result
 * into text according to its type, escapes it, and fills the skeleton's data, label and name
 * tokens.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * It performs an XPath query over an xml object and display the result
 * 
 *
 */

public abstract class ObjectXPathDefinedLinkComponent extends ObjectComponent {
    private static final String LABEL = "@LABEL@";
    private static final String DATA = "@DATA@";
    private static final String NAME = "@NAME@";

    public ObjectXPathDefinedLinkComponent(String componentsPath, Element data,
            String id, Element interfaceItem, Element entityItem,
            HttpServletRequest request) {
        super("object", componentsPath, data, id, interfaceItem, entityItem, request,"");        
    }
    
     
    public String getContent() {
        String content = ComponentLibrary.getComponentSkeleton(
                getComponentsPath(), getComponentName());

        String xpath = ComponentLibrary.getStringParam("target", getEntityItem().element("xml"));
        
        String xpathedData = "";
        
        try {
            XPath xpathSelector = DocumentHelper.createXPath(xpath);
            // The context is the parent, so relative paths address sibling fields of the instance;
            // for example, "count(ADDRESS)" counts the instance's ADDRESS children.
            Object xpathResult = xpathSelector.evaluate(getData().getParent());
            
            if (xpathResult instanceof Element) {
                xpathedData =  ((Element)xpathResult).getText();
            } else if (xpathResult instanceof Element[]) {
                // For an array result, only the first element's text is shown.
                xpathedData =  ((Element[])xpathResult)[0].getText();
            } else if (xpathResult instanceof Double) {
               Double value = (Double)xpathResult;
               // XPath numbers arrive as doubles. Expressions starting with count, round or floor
               // print as integers, so count(...) giving 3.0 shows "3", while other numbers keep
               // Double.toString, for example "2.5".
               if (xpath.startsWith("count") || xpath.startsWith("round") || xpath.startsWith("floor")) {
                   xpathedData = ""+value.intValue();
               } else {
                   xpathedData = value.toString();
               }
            } else {
                // Other results, such as strings or lists of nodes, use toString; an empty list
                // prints "[]", which becomes an empty value.
                xpathedData = xpathResult.toString();
                if (xpathedData.equals("[]")) {
                    xpathedData="";
                }
            }
       
        } catch (Exception ex) {
            // An invalid expression or a failed evaluation only logs a warning; the skeleton is
            // still rendered, with empty data.
            LogService.getInstance().warn("[ObjectXPathDefinedLinkComponent.getContent()] cannot fetch xpath");
            xpathedData = "";
        }

        content = content.replace("@DATA@", escapeHtml(xpathedData));

        String label = ComponentLibrary.getStringParam(
                "detail",
                getInterfaceItem());

        content = content.replace("@LABEL@", label);
        // The name token takes the tag name of the data element, not its text.
        content = content.replace("@NAME@", getData().getName());
        
        return content;
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
}
