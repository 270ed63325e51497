package eu.lordedor.serena.application.modules.searchEngine;

import eu.lordedor.serena.application.modules.object.components.ObjectListComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Implementa la creazione di una lista di oggetti che sono dei risultati di
 * una ricerca effettuata da un utente nell'indice.
 *
 *
 * @see				eu.lordedor.serena.application.modules.searchEngine.SearchHitComponent
 *
 */
public class SearchEngineListComponentCreator extends ObjectListComponentCreator {

	private static final long serialVersionUID = -7559761073756584832L;

	/**
     * Crea un componente associato ad un metodo e ad un modulo.
     *
     *@param		moduleName
     *				Il nome del modulo a cui si fa riferimento.
     *
     *@param		methodName
     *				Il nome del metodo a cui si fa riferimento.
     */
    public SearchEngineListComponentCreator(
    		String moduleName,
    		String methodName) {

        super(moduleName, methodName);
    }

    /**
     * Crea un oggetto di tipo componente a partire dai parametri passati.
     * Nello specifico crea un oggetto di tipo <code>SearchHitComponent</code>
     * ovvero un componente che rappresenta un risultato della ricerca.
     *
     *@param		componentClassName
     *				Non usato.
     *
     *@param		pageComposer
     *				Non usato.
     *
     *@param		template
     *				Non usato.
     *
     *@param		list
     *				I dati del risultato da rappresentare.
     *
     *@param		methodId
     *				L'identificativo del componente.
     *
     *@param		entityItem
     *				Passato al componente.
     *
     *@param		interfaceItem
     *				Passato al componente.
     *
     *@param		entityBean
     *				Non usato.
     *
     *@param		interfaceBean
     *				Non usato.
     *
     *@param		request
     *				L'oggetto che rappresenta la richiesta HTTP.
     */
    @Override
    public PageComponent createInstanceComponent(
    		String componentClassName,
    		PageComposer pageComposer,
    		DefaultTemplate template,
    		Element list,
    		String methodId,
    		Element entityItem,
    		Element interfaceItem,
    		Element entityBean,
    		Element interfaceBean,
    		HttpServletRequest request) throws ComponentCreatorException {

        // The list element becomes the component's data, so it must carry the sh_ child tags that
        // SearchHitComponent reads. componentClassName, pageComposer, template, entityBean and
        // interfaceBean are not used. The components path comes from the parent creator.
        return new SearchHitComponent(getComponentsPath(), list, methodId, entityItem, interfaceItem, request);
    }
}
