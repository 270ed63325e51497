package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 *
 * Classe per la visualizzazione di un campo di tipo editor (html)
 * all'interno del detail
 *
 */
public class ObjectEditorComponent extends ObjectComponent{

        private static final String COMPONENT_NAME = "base-row";

        /**
         * @brief Constructor
         *
         * @param componentsPath
         *            the path of the components
         * @param data
         *            the data
         * @param id
         *            the id of the data
         * @param interfaceItem
         *            the item from the interface
         * @param entityItem
         *            the item from the entity
         * @param request
         *            the http request
         */
        public ObjectEditorComponent(String componentsPath, Element data,
                                        String id, Element interfaceItem, Element entityItem,
                                        HttpServletRequest request) {
            super(componentsPath, data, id, interfaceItem, entityItem,
                    request, COMPONENT_NAME);
        }

        /**
         * @brief prendiamo il content a partire dal base-row
         *        settato nella building del detail
         *
         * @return String il content modificato
         */
        @Override
        public String getContent(){
            String content = ComponentLibrary.
                                 getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);

            content = content.replace("@DATA@",this.getData().getText());

            if (isEmpty())
                return asEmpty(content);

            String label =
                ComponentLibrary.getStringParam("detail", getInterfaceItem());

            content = content.replace("@NAME@", this.getData().getName());

            if(ComponentLibrary.getBooleanParam("no_label", getInterfaceItem())){
                content= content.replace("@LABEL@", "");
             } else {
                content= content.replace("@LABEL@", label);
             }
            return content;
        }

}
