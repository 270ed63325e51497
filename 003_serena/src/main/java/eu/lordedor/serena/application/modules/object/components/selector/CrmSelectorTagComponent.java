package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.selector.decode.DecodeComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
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
import org.dom4j.Element;

/**
 * 
 * E' la classe per conservare e gestire il template per il blocco dei tag
 * nel selettore.
 * 
 */

public class CrmSelectorTagComponent extends OldPageComponent {

	/**
	 * The template is loaded from <module>/selector/Tag, with Tag also as the file name.
	 */
	private static final String N_M_TAG_TEMPLATE_FILE = "Tag";

	private static final String TAG_SUBDIR = "Tag";

	/**
	 * This composer is separate from the decode block's, though it is built with the same kind of
	 * component creator. Each instance builds its own, with the module name of that instance.
	 */
	private PageComposer mypc = null;

	private static String METHOD_NAME = "selector/" + TAG_SUBDIR;

	private String content = "";

	private void init(HttpServletRequest request) {

		// inizializza il contenuto statico
		if (mypc == null) {
			ComponentCreator ccreator = new DecodeComponentCreator(
					getModuleName(), METHOD_NAME);
			mypc = new PageComposer(ccreator);
		}

	}

	/**
	 * genera il codice di un componente TAG
	 */
	public CrmSelectorTagComponent(String moduleName, String compPath,
			Element originalDom, String id, Element interfaceItem,
			Element entity, HttpServletRequest request) {

		super(moduleName, compPath, originalDom, id, interfaceItem, entity,
				request, "");
		// init must run before the try block, which uses mypc to render.
		init(request);
		try {

			// Renders every record the Tag template returns, since the query has no condition.
			// Errors are printed and leave content as an empty string.
			DefaultTemplate dtInst = TemplateFactory.getTemplate(moduleName
					+ "/" + METHOD_NAME, N_M_TAG_TEMPLATE_FILE);

			Document query = QueryFactory.createQueryGet(dtInst);

			Document mydata = ApplicationLibrary.getData(query, request);

			// The service element is cloned so the composer gets a detached copy rather than a
			// node still owned by mydata.
			content = mypc.applyTemplate(dtInst, (Element) XSerenaLibrary
					.selectServiceElement(mydata).clone(), request);

		} catch (TemplateException e) {

			e.printStackTrace();
		} catch (PageComposerException e) {

			e.printStackTrace();
		} catch (PermissionException e) {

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
