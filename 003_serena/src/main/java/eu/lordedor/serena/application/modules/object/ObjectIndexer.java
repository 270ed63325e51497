package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.searchEngine.SearchEngineHome;
import eu.lordedor.serena.application.modules.searchEngine.engine.SearchEngineException;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Adds records to the SearchEngine and removes them, using the fields of an interface bean that
 * are marked with index.
 */
public class ObjectIndexer {

	// risorse per l'indexing

	// permette di aggiornare un documento per la pubblicazione ad es. nel
	// SearchEngine
	private static final String Index_Body_Entry = "@LABEL@: @DATA@<br />";
	// usa l'attributo name del parametro action e l'attributo value
	// dell'elemento ID per comporre la url nella query
	private static final String Index_Url = "?q=@MODULE@/detail&p=@CLASS@/_a_ID/_v_@ID@";
	// modulo di riferimento del record indicizzato
	private static final String Default_Module = "object";

	// package OBJECT CLASSES document roots
	private Element interfaceRoot = null;

	// data/payload document root
	private Element documentRoot = null;

	public ObjectIndexer(Element iR) {
		interfaceRoot = iR;
	}

	public boolean index(String xmrRequest, String id) {
		Document data = null;
		try {
			// If parsing fails, the error is logged and null is passed on. index(Document) then
			// fails inside its try and returns false.
			data = DocumentHelper.parseText(xmrRequest);
		} catch (DocumentException e) {
			e.printStackTrace();
			LogService.getInstance().error(
					"[ObjectIndexer] error in indexing " + xmrRequest + ": "
							+ e.toString());
		}
		return this.index(data, id);

	}

	public boolean index(Document dR, String id) {

		String indexNodeSubject = "";
		String indexNodeBody = "";
		String indexNodeType = "";
		String indexUrl = "";
		String myClass;
		// esegue una nuova index per il nodo xhtmlRoot

		try {

			// titolo del documento (es. Personale)
			indexNodeType = interfaceRoot.elementText("title_view");
			// title_view is preferred as the indexed type, with title as the fallback. title alone
			// is also the class name used in the URL and in the data paths.
			if (indexNodeType == null)
				indexNodeType = interfaceRoot.elementText("title");

			// Document root
			documentRoot = dR.getRootElement();

			// classe dell'oggetto
			myClass = interfaceRoot.elementText("title");

			// searchengine url
			if (interfaceRoot.element("module") != null)
				indexUrl = Index_Url
						.replace("@MODULE@", interfaceRoot
								.elementText("module"));
			else
				indexUrl = Index_Url.replace("@MODULE@", Default_Module);
			// For example, with no module element, class "Persona" and ID "7", the URL is
			// "?q=object/detail&p=Persona/_a_ID/_v_7"; SearchHitComponent escapes it.
			indexUrl = indexUrl.replace("@CLASS@", myClass);
			// id come riferimento dell'oggetto

			String indexNodeId = id;
			// Without an explicit id, the ID is read from service/<class>/condition/ID of the data
			// document.
			if (id == null) {
				indexNodeId = documentRoot.element("service").element(myClass)
						.element("condition").elementText("ID");
			}

			indexUrl = indexUrl.replace("@ID@", indexNodeId);

			// scansiona le <items> definite nell'interface_bean
			Collection<Element> elementItems = interfaceRoot.element(
					"attributes").elements("item");

			// If several items carry description_field, the last one wins as subject.
			for (Element anItem : elementItems) {

				// determina il <description_field> del body (body primario)
				// per l'oggetto
				if (anItem.element("description_field") != null)
					indexNodeSubject = documentRoot.element("service")
							.element(myClass).elementText(
									anItem.elementText("name"));

				// valorizza i body value
				if (anItem.element("index") != null) {

					// verifica esistenza valore
					Element valueElem = documentRoot.element("service")
							.element(myClass).element(
									anItem.elementText("name"));
					if (valueElem != null && !valueElem.getText().equals("")
							&& anItem.elementText("detail") != null) {
						// @DATA@ is replaced across the whole body. Earlier entries are already
						// filled, so only the new entry changes. For example, label "Città" with
						// value "Roma" adds "Città: Roma<br />".
						indexNodeBody += Index_Body_Entry.replace("@LABEL@",anItem.elementText("detail"));
						indexNodeBody = indexNodeBody.replace("@DATA@", valueElem.getText());
					}
				}
			}

			// solo se la body e' valorizzata facciamo un tentativo di indexing
			if (!indexNodeBody.equals("")) {
				// invia l'indexing al SearchEngine
				SearchEngineHome seh = new SearchEngineHome();
				// The type is sent lowercased, and unindex uses the same form to delete the node.
				seh.addNode(indexNodeId, indexUrl, indexNodeType.toLowerCase(),
						indexNodeSubject, indexNodeBody);
				LogService.getInstance().debug(
						"[ObjectIndexer] succesfully indexed " + indexNodeType
								+ ": " + indexNodeSubject);

			}

			// True is also returned when no indexed field had a value and nothing was sent.
			return true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;

		} catch (SearchEngineException e) {
			e.printStackTrace();
			LogService.getInstance().error(
					"[ObjectIndexer] error in indexing " + indexNodeType + ": "
							+ indexNodeSubject + " -> " + e.toString());
			return false;

		} catch (IOException e) {
			e.printStackTrace();
			LogService.getInstance().error(
					"[ObjectIndexer] error in indexing " + indexNodeType + ": "
							+ indexNodeSubject + " -> " + e.toString());
			return false;

		} catch (Exception e) {
			// Any other exception, such as a missing element in the bean or the data, ends here
			// with false.
			LogService.getInstance().error("[ObjectIndexer] error in indexing content: bean interface is (probably) either null or wrong");
			return false;

		}

	}

	public boolean unindex(String xmrRequest) {
		Document data = null;
		try {
			data = DocumentHelper.parseText(xmrRequest);
		} catch (DocumentException e) {
			e.printStackTrace();
			LogService.getInstance().error(
					"[ObjectIndexer] error in unindexing " + xmrRequest + ": "
							+ e.toString());
			return false;
		}
		// On a parse failure false is returned above, so no null document is passed on.
		return this.unindex(data);

	}

	public boolean unindex(Document dR) {

		String indexNodeType = "";
		String indexNodeId = "";
		String myClass;
		// The node is deleted only if at least one item of the bean is marked with index. The
		// values themselves are not checked.
		boolean needToUnIndex = false;
		// esegue una nuova unindex per il nodo xhtmlRoot

		try {

			// titolo del documento (es. Personale)
			indexNodeType = interfaceRoot.elementText("title_view");
			if (indexNodeType == null)
				indexNodeType = interfaceRoot.elementText("title");
			// Document root
			documentRoot = dR.getRootElement();

			// classe dell'oggetto
			myClass = interfaceRoot.elementText("title");

			// id come riferimento dell'oggetto
			indexNodeId = documentRoot.element("service").element(myClass)
					.element("condition").elementText("ID");

			// scansiona le <items> definite nell'interface_bean
			Collection<Element> elementItems = interfaceRoot.element(
					"attributes").elements("item");

			for (Element anItem : elementItems) {

				// verifica se c'e' un campo indicato con index
				if (anItem.element("index") != null)
					needToUnIndex = true;

			}

			// solo se c'e' almeno un campo indicizzato cerchiamo l'indexing
			if (needToUnIndex) {
				// invia l'unindex al SearchEngine
				SearchEngineHome seh = new SearchEngineHome();
				// Only SearchEngineException is caught in this method. Missing elements or a null
				// document throw out of it.
				seh.delNode(indexNodeId, indexNodeType.toLowerCase());
				LogService.getInstance().debug(
						"[ObjectIndexer] succesfully UNindexed " + indexNodeType
								+ ": " + indexNodeId);

			}

			return true;

		} catch (SearchEngineException e) {
			e.printStackTrace();
			LogService.getInstance().error(
					"[ObjectIndexer] error in indexing " + indexNodeType + ": "
							+ indexNodeId + " -> " + e.toString());
			return false;

		}

	}

	// esegue una reindex totale degli oggetti di una determinata classe
	public boolean reindex_all_instances(HttpServletRequest currentRequest) throws DataManagerException, PermissionException {

		String indexNodeSubject = "";
		String indexNodeBody = "";
		String indexNodeType = "";
		String indexUrlTpl = "";
		Document query;
        
		String myClass = interfaceRoot.elementText("title");

		// titolo del documento (es. Personale)
		indexNodeType = interfaceRoot.elementText("title_view");
		if (indexNodeType == null)
			indexNodeType = interfaceRoot.elementText("title");

		// searchengine url
		if (interfaceRoot.element("module") != null)
			indexUrlTpl = Index_Url.replace("@MODULE@", interfaceRoot
					.elementText("module"));
		else
			indexUrlTpl = Index_Url.replace("@MODULE@", Default_Module);
		indexUrlTpl = indexUrlTpl.replace("@CLASS@", myClass);

		// crea la query di selezione di tutte le istanze della classe
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("none","get", myClass);
	
	
		// modifica l'operation
		currentElement.addAttribute("operation", "select");
		// target "*" with target-levels "0" selects every instance of the class in a single query.
		currentElement.addAttribute("target", "*");
		currentElement.addAttribute("target-levels", "0");
		// query ritornata
		query = currentElement.getDocument();
		
		Document res = ApplicationLibrary.getData(query, currentRequest);
		String[] messages = { "", "" };
		
		// On result 1 every instance is indexed. On -1 true is returned without indexing. Any
		// other result logs messages[0] and returns false.
		if (ConstantsXSerena.getXserenaRequestResult(res, messages, myClass) == 1) {

			Element data = XSerenaLibrary.selectServiceElement(res);

			List<Element> instances = data.elements();


			for (Element anInstance : instances) {

				indexNodeBody = "";

				// The result node is a sibling of the instances under service, so it is skipped.
				if (anInstance.getName().equals("result")){
					continue;
				}

			
				// id come riferimento dell'oggetto
				String indexNodeId = anInstance.elementText("ID");
				String indexUrl = indexUrlTpl.replace("@ID@", indexNodeId);


				// scansiona le <items> definite nell'interface_bean
				Collection<Element> elementItems = interfaceRoot.element(
						"attributes").elements("item");

				for (Element anItem : elementItems) {

					// determina il <description_field> del body (body
					// primario)
					// per l'oggetto
					if (anItem.element("description_field") != null)
						indexNodeSubject = anInstance
								.elementText(anItem.elementText("name"));

				
					// valorizza i body value
					if (anItem.element("index") != null) {

						// verifica esistenza valore
						Element valueElem = anInstance.element(anItem
								.elementText("name"));
						if (valueElem != null
								&& !valueElem.getText().equals("")) {
							// come etichetta si usa il detail del campo e non il name
							if(anItem.elementText("detail")!=null){
								indexNodeBody += Index_Body_Entry.replace(
										"@LABEL@", anItem.elementText("detail"));
								indexNodeBody = indexNodeBody.replace(
										"@DATA@", valueElem.getText());
							}
						}
					}
				}

				// solo se la body e' valorizzata facciamo un tentativo di
				// indexing
				if (!indexNodeBody.equals("")) {

					// A SearchEngine failure on one instance is logged and the loop goes on. The
					// method still returns true.
					try {
						// invia l'indexing al SearchEngine
						SearchEngineHome seh = new SearchEngineHome();
						seh.addNode(indexNodeId, indexUrl,
								indexNodeType.toLowerCase(),
								indexNodeSubject, indexNodeBody);
					} catch (IOException e) {
						LogService
								.getInstance()
								.error(
										"[ObjectIndexer]->reindex_all_instances - errore chiamata SearchEngine per "
												+ indexUrl + ":"
												+ e.toString());
					} catch (SearchEngineException e) {
						LogService
								.getInstance()
								.error(
										"[ObjectIndexer]->reindex_all_instances - errore chiamata SearchEngine per "
												+ indexUrl + ":"
												+ e.toString());
					}


				}
			}
			
			LogService.getInstance().debug(
					"[ObjectIndexer] succesfully indexed all instances (except previously reported errors for class "
							+ myClass);
			
			return true;
			

		} else if (ConstantsXSerena.getXserenaRequestResult(res, messages,
				myClass) == -1) {
			return true;
		} else {
			LogService
					.getInstance()
					.error(
							"[ObjectIndexer]->reindex_all_instances - errore esecuzione query su "
									+ myClass + ":" + messages[0]);
			return false;
		}

	}
}
