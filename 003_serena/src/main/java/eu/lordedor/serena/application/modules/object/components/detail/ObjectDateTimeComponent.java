package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 *
 * @brief classe per la visualizzazione di un campo di tipo data o ora
 *        all'interno del dettaglio
 *
 */
public class ObjectDateTimeComponent extends ObjectComponent {

    protected static final String COMPONENT_NAME = "date-time";
    protected static final String LABEL = "@LABEL@";
    protected static final String DATA = "@DATA@";
    protected static final String ORA = "@ORA@";

    /**
     * @brief Constructor
     *
     * @param componentsPath
     *            the path which contains the components
     * @param data
     *            the data of the field
     * @param id
     *            the id of the data instance
     * @param interfaceItem
     *            the item from the interface
     * @param entityItem
     *            the item from the entity
     * @param request
     *            the http request
     */
    public ObjectDateTimeComponent(String componentsPath, Element data,
                                    String id, Element interfaceItem, Element entityItem,
                                    HttpServletRequest request) {
        super(componentsPath, data, id, interfaceItem, entityItem,
                request, COMPONENT_NAME);
    }

    /**
     * @brief Accessing the content of the 'datetime' component
     *
     * @return String the changed content
     */
    @Override
	public String getContent() {
        String content
                = ComponentLibrary.getComponentSkeleton(getComponentsPath(),
                        COMPONENT_NAME);
        String theValue = this.getData().getText().replace("\n", "<br />");

        if (isEmpty())
            return asEmpty(content);

        String data = null;
        String ora = null;
        if (!"".equals(theValue)) {
            String[] parts = theValue.split(" ");
            if (parts.length == 2){
                data = parts[0];
                ora = parts[1];
                // drop the seconds when they are zero
                if (ora.endsWith(":00")) {
                    ora = ora.substring(0, ora.length()-3);
                }
            }
            else {
                data = theValue;
                ora = "";
            }
        }

        content = content.replace(DATA, data);
        content = content.replace(ORA, ora);

        String label =
                ComponentLibrary.getStringParam("detail",
                        getInterfaceItem());
        if(ComponentLibrary.getBooleanParam("no_label", getInterfaceItem())){
           content= content.replace(LABEL, "");
        } else {
           content= content.replace(LABEL, label);
        }
        return content;
    }

}
