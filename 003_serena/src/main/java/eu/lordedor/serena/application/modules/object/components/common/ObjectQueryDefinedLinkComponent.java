/*
 * Renders a field whose text comes from a separate "get" query sent to X-Serena, not from the
 * instance itself. getContent reads three settings from the entity item's xml configuration: the
 * query element, the queried class and the target fields. It passes them to getQueryData,
 * HTML-escapes the result, and either returns it bare or fills the component skeleton with it.
 * getQueryData copies the configured query into a new request document and fills its condition
 * from the current instance's values. It then sends the request through ApplicationLibrary.getData
 * and joins the target fields of the first object returned. Subclasses supply myMethodPARAM, which
 * names the method whose type attribute chooses between the bare and skeleton forms.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * It displays data retrieved via X-Serena platform.
 */

public abstract class ObjectQueryDefinedLinkComponent extends ObjectComponent {
    private static final String LABEL = "@LABEL@";
    private static final String DATA = "@DATA@";
    private static final String NAME = "@NAME@";

    public ObjectQueryDefinedLinkComponent(String componentsPath, Element data,
        String id, Element anotherInterfaceItem, Element entityItem,
        HttpServletRequest request) {
        super("object", componentsPath, data, id, anotherInterfaceItem, entityItem, request, "");
    }

    /**
     * 
     * @return the name of the method whose "type" attribute selects the output form
     */
    public abstract String myMethodPARAM();

    public String getContent() {

        // The skeleton is loaded before the try block, so it is fetched even when the flat form
        // later discards it.
        String content = ComponentLibrary.getComponentSkeleton(
                getComponentsPath(), getComponentName());

        Element xquery = null;
        String xclass = "";
        List<Element> targetParams = null;

        try {
            // The query element, the class param that picks which query child to send, and every
            // target element (in document order, each naming a result field) all come from the
            // entity item's xml child.
            xquery = getEntityItem().element("xml").element("query");
            xclass = ComponentLibrary.getStringParam("class", getEntityItem().element("xml"));
            targetParams = getEntityItem().element("xml").elements("target");

            // Escaping happens here, so both the flat and the skeleton output carry entities
            // instead of raw markup from the queried data.
            String queryData = escapeHtml(getQueryData(xquery, xclass, targetParams));

            String type = ComponentLibrary.getAttributeValue(myMethodPARAM(),
                    getInterfaceItem(), "type");
            // Only the exact value "flat" returns the bare joined text, for example "Ada Lovelace
            // " with its trailing space; any other type fills the skeleton's data, label and name
            // tokens.
            if (type.equals("flat")) {
                content = queryData;
            } else {

                content = content.replace("@DATA@", queryData);

                String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());

                content = content.replace("@LABEL@", label);

                // The name token takes the tag name of the data element, not its text.
                content = content.replace("@NAME@", getData().getName());
            }

            return content;
        } catch (Exception ex) {
            // Any failure, including a SerenaException from getQueryData or a missing xml or query
            // element, is only logged, and the field renders as an empty string.
            LogService.getInstance().error("[ObjectQueryDefinedLinkComponent.getContent()] cannot fetch xpath");
            return "";
        }
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice: "<" becomes
     * "&lt;", not "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Queries X-Serena for the configured class, conditioned on the current
     * instance, and joins the target fields of the first result.
     * 
     * @return the target values separated by spaces
     * @throws SerenaException
     */
    public String getQueryData(Element xquery, String xclass,
            List<Element> targetParams) throws SerenaException {

        String resStr = "";

        try {

            // The request takes the shape serena/session plus serena/service name="get", which
            // holds a copy of the configured query for xclass.
            Document xmlRequest = DocumentHelper.createDocument();
            xmlRequest.setXMLEncoding("UTF-8");
            Element currentElement = xmlRequest.addElement("serena");
            Element sessionElement = currentElement.addElement("session");
            sessionElement.setText("fake");
            currentElement = currentElement.addElement("service");
            currentElement.addAttribute("name", "get");
            // Cloning is needed because dom4j refuses to add an element that already has a parent;
            // it also leaves the configuration element itself unchanged.
            currentElement.add((Element) xquery.element(xclass).clone());
            // add condition to current instance
            Element myClass = (Element) currentElement.selectSingleNode(".//"
                    + getData().getParent().getName());

            // The lookup searches the copied query for an element named after the parent of the
            // data, that is the instance; when found, each of its children becomes a condition
            // filled with the instance's own value of the same name.
            if (myClass != null) {
                List<Element> alls = myClass.elements();

                // add value of each child of current class -> string condition
                for (Element anAll : alls) {
                    // Each condition child takes the text of the first descendant of the instance
                    // with the same name; if the instance lacks that field, getText fails and the
                    // outer catch turns the failure into a SerenaException.
                    Element aCurrentServiceFlator = (Element) getData()
                            .getParent().selectSingleNode(
                                    ".//" + anAll.getName());
                    String theVal = aCurrentServiceFlator.getText();
                    // One empty key value stops the query entirely: no request is sent and an
                    // empty string is returned.
                    if (theVal.equals("")) {
                        return "";
                    }
                    anAll.setText(theVal);
                }
            } else {

                try {
                    // in case all children of the instance are not
                    // instantiated, use only ID
                    myClass = (Element) currentElement.selectSingleNode(".//"
                            + "condition");
                    ((Element) myClass.elements().get(0)).setText(getData()
                            .getParent().selectSingleNode(".//ID").getText());
                } catch (Exception any) {
                    // A missing condition element, a condition without children and an instance
                    // without an ID all end here.
                    throw new SerenaException(
                            "ObjectQueryDefinedLinkComponent].getQueryData: could not find NOR myself into xml query, NOR SP structure");
                }
            }

            Document xmlResponse = null;

            // The request is sent only after every condition is filled; the service element of the
            // response holds the matched objects.
            xmlResponse = ApplicationLibrary.getData(xmlRequest.getDocument(),
                    getRequest());

            String[] messages = new String[] { "", "" };
            // The code is read for xclass: 0 is an error whose text lands in messages[0], -1 means
            // no match, and 1 means at least one match; any other value leaves the result empty.
            int res = ConstantsXSerena.getXserenaRequestResult(xmlResponse,
                    messages, xclass);
            if (res == 0) {
                throw new SerenaException(messages[0]);
            }

            if (res == -1) { // not found
                resStr = "";
            } else if (res == 1) { // at least one was found
                Element xmlResponseRootElement = xmlResponse.getRootElement();

                // search for all elements of the queried class in the response
                Collection<Element> elements = xmlResponseRootElement.element(
                        "service").elements(xclass);

                // Only the first object under service is used, because the return inside the loop
                // ends the method after one pass.
                Iterator iterator = elements.iterator();
                while (iterator.hasNext()) {
                    Element element = (Element) iterator.next();

                    // Each target adds its field text followed by one space, and a missing field
                    // still adds the space; with targets NAME, MIDDLE and SURNAME where MIDDLE is
                    // absent, the result is "Ada  Lovelace " with two inner spaces.
                    for (Element targetPar : targetParams) {
                        String targetVal = element.elementText(targetPar.getText());
                        if (targetVal != null) {
                            resStr += targetVal;
                        }
                        resStr += " ";
                    }

                    return resStr;

                }
            }
            // This line is reached for -1, for other codes, and when service has no child named
            // xclass; in each of these cases the text is empty.
            return resStr;

        } catch (Exception e) {
            // Every exception, including the SerenaExceptions raised above, is rewrapped keeping
            // only its message.
            throw new SerenaException(e.getMessage());
        }
    }
}
