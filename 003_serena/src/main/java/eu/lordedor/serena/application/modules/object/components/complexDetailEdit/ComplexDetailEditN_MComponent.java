package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.ComponentParams;
import eu.lordedor.serena.presentation.components.MetaTemplateComponent;
import eu.lordedor.serena.presentation.components.RecursiveComponentParams;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ComplexDetailEditN_MComponent extends MetaTemplateComponent {
    /** nome di questa componente da utilizzare nell'xml */
    private static final String COMPONENT_NAME = "rel_n_m";

    /** xpath nel bean del campo da visualizzare come descrizione */
    private static final String INTERFACE_DESCRIPTION_FIELD_XPATH = "/bean/attributes/item[description_field = 1]/name";

    /** nome della finta colonna che indica i dati selezionati */
    private static final String SELECTED_TAG = "selected";

    /** costante per indicare che l'istanza è stata selezionata */
    private static final String SELECTED_VALUE = "selected";

    /** i dati vengono messi in cache e poi usati direttamente */
    private Element cachedData = null;

    /**
     * 
     * @param params - i parametri di costruzione del componente
     */
    public ComplexDetailEditN_MComponent(ComponentParams params) {
        super(params, COMPONENT_NAME);
    }

    /**
     * oltre ad avvalorare i parametri ricorsivi vengono caricati i dati da visualizzare nella selectList
     */
    @Override
    protected RecursiveComponentParams createRecursiveParams(String templateContent)
            throws ComponentCreatorException {
        RecursiveComponentParams ret = super.createRecursiveParams(templateContent);
        ret.setData(this.createData());
        return ret;
    }

    @Override
    protected String getComponentId() {
        String ret = super.getComponentId();
        String targetClass = ComponentLibrary.getStringXSerenaParam("class", this.getEntityItem());

        ret += "." + "#" + "ID_" + targetClass + "#"
                + "#" + "_" + "#" + "#"
                + "obj_.ID" + "#";
        return ret;
    }

    /**
     * crea il data con cui costruire la select list da utilizzare nel composer.
     * @return - la struttura del dato con cui costruire la select list da utilizzare nel composer
     */
    private Element createData() {
        Element ret = this.cachedData;
        if (ret == null) {
            try {
                // creo la query per leggere tutti i dati della classe
                Document query = createQuery();

                // eseguo la query
                Document data = ApplicationLibrary.getData(query, this.getRequest());

                // seleziono i dati che sono associati
                data = this.selectData(data, super.getData());

                // ora posso trasformare i dati nel formato della select box
                ret = ApplicationLibrary.prepareDataForPresentation(data);

                this.cachedData = ret;
            } catch (Exception e) {
                LogService.getInstance().error(
                        "[COMPLEX DETAIL EDIT N-M COMPONENT->getData] Problemi nel ricavare i dati",
                        e);
            }
        }
        return ret;
    }

    /**
     * Crea la query da utilizzare per recuperare i dati
     * @return - l'xml della query appena costruito
     */
    private Document createQuery() throws DocumentException {
        /** nome della classe da interrogare per recuperare i dati */
        String targetClass = ComponentLibrary.getStringXSerenaParam("class", this.getEntityItem());

        // creo la query base
        Document query = XSerenaLibrary.createSelectQuery(targetClass);

        // seleziono la prima class_data
        Element firstInstance = XSerenaLibrary.selectFirstDataClass(query);

        Element targetInterfaceItem = BeanCache.getInstance().getInterfaceBean(targetClass);

        // aggiungo tutti i campi del bean che hanno description_field=1
        List<Element> descriptionFields = (List) targetInterfaceItem.selectNodes(INTERFACE_DESCRIPTION_FIELD_XPATH);
        for (Element descriptionField : descriptionFields) {
            firstInstance.addElement(descriptionField.getTextTrim());
        }

        // per ultimo aggiungo anche l'ID
        firstInstance.addElement("ID");

        return query;
    }

    /**
     * restituisce tutti i dati, con quelli selezionati segnati
     * 
     * @param allData - tutti i dati disponibili
     * @param onlySelectedData - gli ID dei dati selezionati
     * @return i dati selezionati differenziati tramite la colonna selected
     */
    private Document selectData(Document allData, Element onlySelectedData) {
        Document ret = allData;
        List<Element> selectedElements = onlySelectedData.elements();
        for (Element selectedElement : selectedElements) {
            String className = selectedElement.getName();
            String id = selectedElement.elementText("ID");

            // si cercano i dati all'interno dell'xml
            Element elementToEdit = (Element) allData.selectSingleNode("/serena/service/" + className + "[ID = " + id + "]");
            // viene aggiunta la colonna per segnare il dato
            elementToEdit.add(XmlLibrary.createCDataElement(ComplexDetailEditN_MComponent.SELECTED_TAG,
                    ComplexDetailEditN_MComponent.SELECTED_VALUE));
        }
        return ret;

    }

}
