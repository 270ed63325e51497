/*
 * Renders the decode block for an n-to-m decode field of the selector. It reads the decode class
 * from the field's entity, queries the entries of that class, and renders them with the n_m
 * template under the module's selector/Decode path, using a composer of its own. The markup is
 * built once in the constructor and returned by getContent. If loading the template, reading the
 * data or rendering fails, the stack trace is printed and the content stays empty.
 */
package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.selector.decode.DecodeComponentCreator;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * E' la classe per conservare e gestire il template per il blocco di
 * decodifica nel selettore.
 * 
 */

public class CrmSelectorDecodeComponent extends OldPageComponent {

	private static final String N_M_DECODE_TEMPLATE_FILE = "n_m";

	private static final String DECODE_SUBDIR = "Decode";

	/**
	 * Each instance builds its own composer, with the module name of that instance.
	 */
	private PageComposer mypc = null;

	private static String METHOD_NAME = "selector/" + DECODE_SUBDIR;

	private String content = "";

	/**
	 * Creates the composer only when none exists yet. The constructor calls this before any
	 * rendering, because mypc is used there.
	 */
	private void init(HttpServletRequest request) {

		// inizializza il contenuto statico
		if (mypc == null) {
			ComponentCreator ccreator = new DecodeComponentCreator(
					getModuleName(), METHOD_NAME);
			mypc = new PageComposer(ccreator);
		}

	}

	/**
	 * genera il codice di un componente di decodifica
	 */
	public CrmSelectorDecodeComponent(String moduleName, String compPath,
			Element originalDom, String id, Element interfaceItem,
			Element entity, HttpServletRequest request) {

		super(moduleName, compPath, originalDom, id, interfaceItem, entity,
				request, "");
		init(request);
		try {

			DefaultTemplate dtInst = TemplateFactory.getTemplate(moduleName
					+ "/" + METHOD_NAME, N_M_DECODE_TEMPLATE_FILE);

			String decode_class_id = entity.selectSingleNode("decode_class")
					.getText();

			// The query condition has the form condition/sd_class holding the class id, so only
			// entries of the field's decode class are fetched.
			Element condition = DocumentHelper.createElement("condition");

			Element class_condition = condition.addElement("sd_class");

			class_condition.setText(decode_class_id);

			Document query = QueryFactory.createQueryGet(dtInst, condition);

			Document mydata = ApplicationLibrary.getData(query, request);

			// The service element is cloned, so the template works on a detached copy rather than
			// on the fetched document.
			content = mypc.applyTemplate(dtInst, (Element) XSerenaLibrary
					.selectServiceElement(mydata).clone(), request);

			// The placeholder takes the field's element name: for example, a field element named
			// regione makes @ATTR@ read regione.
			content = content.replace("@ATTR@", originalDom.getName());

		} catch (TemplateException e) {

			e.printStackTrace();
		} catch (PageComposerException e) {

			e.printStackTrace();
		} catch (DataManagerException e) {

			e.printStackTrace();
		}

	}

	@Override
	public String getContent() {

		return content;

	}
}
