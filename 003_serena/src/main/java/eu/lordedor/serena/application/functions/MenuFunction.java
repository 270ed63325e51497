package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.modules.menu.MenuComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;

/**
 *
 * Con questa funzione è possibile recuperare un menu dal database applicando un template.
 * Questa funzione richiede i seguenti parametri:<br>
 * - currentId: l'ID della voce che si sta visualizzando. Di default è 1.<br>
 * - rootId: l'ID della voce (posta nel db) che dovrà essere la radice del menu; se non viene
 * specificato, il rootId si cerca risalendo dall'elemento <code>currentId</code> finchè non si
 * trova quello senza un padre;
 * <br>
 * - template: il nome del template: <code>menu</code> di default; <br>
 * - template_context: the context name for the template (<code>menu</code> as a default); <br>
 * - parent_slot: the parent slot (<code>smi_parent</code> as a default).<br>
 *
 */

public class MenuFunction extends CachedFunction {

	// Nome dela funzione
	private static final String FUNCTION_NAME = "FUN_MENU";
	// Parametri di questa funzione
	private static final String CURRENT_ID_PARAM = "currentId";
	/**
	 * Used when the template gives no currentId. It also drives root discovery when rootId is
	 * absent.
	 */
	private static final String CURRENT_ID_DEFAULT = "1";
	private static final String ROOT_ID_PARAM = "rootId";

	
	private static final String TEMPLATE_PARAM = "template";
	private static final String TEMPLATE_DEFAULT = "menu";

	private static final String TEMPLATE_CONTEXT_PARAM = "template_context";
	private static final String TEMPLATE_CONTEXT_DEFAULT = "menu";

	private static final String PARENT_SLOT_PARAM = "parent_slot";
	private static final String PARENT_SLOT_DEFAULT = "smi_parent";

	// Segnaposto sostituiti negli xpath; quanto appare tra le chiocciole verra sostituito.
	private static final String ID_PARAM = "@ID_PARAM@";
	// indica la classe(tabella)
	private static final String INSTANCE = "@INSTANCE@";
	// indica uno slot(colonna) particolare
	private static final String PARENT = "@PARENT@";

	// Questo è l'Xpath che serve a cercare l'id della radice
	private static final String ROOT_XPATH = ".//@INSTANCE@[not(@PARENT@/@INSTANCE@)]/ID";

	// Xpath che seleziona la voce corrente e tutti i suoi antenati
	private final static String ELEMENTS_TO_SELECT_XPATH =
		"//service/descendant::*[ID = @ID_PARAM@]/ancestor-or-self::*";

	// Nome dell'elemento che marca le voci selezionate
	private static final String VAL_SELECTED = "selected";

	private static LogService log = LogService.getInstance();
	// numero massimo di livelli recuperati dalle query
	private static final int MAX_STEPS = 10;

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected String doNotCachedMethod(HttpServletRequest request, 
			Map<String, String> params) throws SerenaException {
		String ret = null;
		Document query = null;
		Element data = null;
		DefaultTemplate template = null;
		String templateContext = null;
		String templateName = null;
		String currentId = null;
		String rootId = null;
		String parentSlotName = null;
		// Compone il template sui dati recuperati
		PageComposer pc = null;

		currentId = retrieveParam(params, CURRENT_ID_PARAM, CURRENT_ID_DEFAULT);
		rootId = retrieveParam(params, ROOT_ID_PARAM, null);
		parentSlotName = retrieveParam(params, PARENT_SLOT_PARAM, PARENT_SLOT_DEFAULT);
		templateContext = retrieveParam(params, TEMPLATE_CONTEXT_PARAM,TEMPLATE_CONTEXT_DEFAULT);
		templateName = retrieveParam(params, TEMPLATE_PARAM, TEMPLATE_DEFAULT);

		try {
			template = TemplateFactory.getTemplate(templateContext, templateName);
			// Se rootId e' nullo si cerca quello automaticamente
			if (rootId == null) {
				// Finding the root costs an extra data request, made before the menu itself is
				// fetched.
				rootId = retrieveRootId(request, currentId, parentSlotName, template);
			}
			query = QueryFactory.createQueryGet(template, rootId, MAX_STEPS);
			data = FunctionLibrary.retrieveData(query, request);

			// Marking has to happen before applyTemplate, so the template can see the selected
			// elements.
			data = selectItems(data, currentId);
			ComponentCreator cCreator = new MenuComponentCreator("menu", "");
			pc = new PageComposer(cCreator);
			ret = pc.applyTemplate(template, data, request);

			// Ampersands are rewritten on the rendered output, after the template has been
			// applied.
			ret = ModuleLibrary.replaceWithAccessibleAmpersand(ret);

			return ret;

		} catch (TemplateException e) {
			String errorMsg = "Problemi durante la lettura del template " + templateContext + "/" + templateName;
			log.error("[MENU FUNCTION] " + errorMsg, e);
			throw new SerenaException(errorMsg);
		} catch (PageComposerException e) {
			String errorMsg = "PageComposerException";
			log.error("[MENU FUNCTION] " + errorMsg, e);
			throw new SerenaException(errorMsg);
		} catch (PermissionException e) {
			String errorMsg = "Problemi di permessi";
			log.error("[MENU FUNCTION] " + errorMsg, e);
			throw new SerenaException(errorMsg);
		} catch (NullPointerException e) {
			// A missing mandatory value surfaces as a NullPointerException anywhere in the chain,
			// including a root that cannot be found. It is reported as a SerenaException.
			String errorMsg = "Probabilmente qualche parametro obbligatorio non e' stato inserito";
			log.error("[MENU FUNCTION] " + errorMsg, e);
			throw new SerenaException(errorMsg);
		}

	}

	private String retrieveRootId(HttpServletRequest request, String currentId, String parentSlotName,
			DefaultTemplate template) throws DataManagerException, PermissionException {
		// This query, built with a fixed root "1", is used only to learn the data class (table)
		// name of the template.
		Document templateQuery = QueryFactory.createQueryGet(template, "1", MAX_STEPS);
		// Prendo il nome dell'istanza (tabella) del template
		String instanceName = XSerenaLibrary.selectFirstDataClass(templateQuery).getName();
		Element instanceSkeletonElement = DocumentHelper.createElement(instanceName);
		instanceSkeletonElement = XSerenaLibrary.addOperationSelect(instanceSkeletonElement);
		instanceSkeletonElement = XSerenaLibrary.addTarget(instanceSkeletonElement, "?");
		instanceSkeletonElement.addElement("ID");
		// Aggiungo l'istanza dove sono i parent
		instanceSkeletonElement.addElement(parentSlotName);
		Document query = XSerenaLibrary.createXSerenaDocument("request");
		query = XSerenaLibrary.addService(query, "get");
		Element serviceElement = XSerenaLibrary.selectServiceElement(query);
		Element currentElement = serviceElement;
		// Creo lo skeleton
		for (int i = 0; i < MAX_STEPS; i++) {
			// Each iteration nests a fresh clone inside the previous parent slot, giving MAX_STEPS
			// levels of ancestors. Cloning gives every level its own node, since a dom4j element
			// can have only one parent.
			currentElement.add((Element) instanceSkeletonElement.clone());
			// Entro nei parent
			currentElement = currentElement.element(instanceName).element(parentSlotName);
		}

		// Ora bisogna semplicemente aggiungere la condition, passando per le istanze
		// che avevo creato
		Element firstInstance = XSerenaLibrary.selectFirstDataClass(query);
		// The condition sits only on the outermost instance. It picks the current item, and the
		// nested levels follow its parent links.
		Element conditionElement = firstInstance.addElement("condition");
		Element conditionIdElement = conditionElement.addElement("ID");
		// metto conditionIdElement in CDATA per evitare problemi
		XmlLibrary.setCDATA(conditionIdElement, currentId);

		Element data = FunctionLibrary.retrieveData(query, request);
		// With instance "item" and parent slot "smi_parent" this becomes
		// ".//item[not(smi_parent/item)]/ID". That is the first fetched item with no parent, the
		// topmost ancestor reached.
		String xpath = ROOT_XPATH;
		xpath = xpath.replace(INSTANCE, instanceName);
		xpath = xpath.replace(PARENT, parentSlotName);
		Element deepestIdElement = (Element) data.selectSingleNode(xpath);
		// If no element matches, this throws a NullPointerException, which doNotCachedMethod turns
		// into a SerenaException.
		return deepestIdElement.getText();
	}

	/**
	 * Marca come selezionati la voce con ID uguale a currentId e tutti i suoi antenati.
	 * @param data il modello XML pervenuto dalla GET
	 * @param currentId l'ID della voce corrente
	 * @return l'elemento radice del documento con le voci marcate
	 */
	private Element selectItems(Element data, String currentId) {

		// The data is wrapped in a document so that the absolute "//service" path can resolve.
		Document doc = DocumentHelper.createDocument(data);
		// Seleziono in doc gli elementi
		String xpath = ELEMENTS_TO_SELECT_XPATH.replace(ID_PARAM, currentId);
		try {
			List<Element> elementsToSelect = (List) doc.selectNodes(xpath);
			for (Element elementToSelect : elementsToSelect) {
				Element selectedElement = elementToSelect.element(VAL_SELECTED);
				// An existing selected child is reused and set to "1", so an element never gets
				// two of them.
				if (selectedElement == null) { // potrebbe già esser stato creato
					selectedElement = elementToSelect.addElement(VAL_SELECTED);
				}
				selectedElement.setText("1");
			}
		} catch (InvalidXPathException e) {
			// A bad id only logs; the data is returned unmarked and the menu still renders.
			log.error("[MENU FUNCTION] Impossibile selezionare gli elementi: l'id nel template e' mancante o mal formato", e);
		}
		return doc.getRootElement();

	}

}
