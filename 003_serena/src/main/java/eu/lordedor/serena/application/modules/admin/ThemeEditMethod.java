/*
 * Edits the site theme through a form. A GET reads theme.htm and theme.css from the standard
 * metaAmbiente template directory under the application's real path and puts them into the form's
 * html and css nodes. A submit writes those two nodes back to the same files. Placeholders are
 * renamed in both directions: @MOD_ in the file shows as @SEGNAPOSTO_ in the form and is restored
 * on save, so @MOD_X round-trips unchanged.
 */
package eu.lordedor.serena.application.modules.admin;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.FormMethod;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.common.IoLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

/**
 * Metodo utilizzato per amministrare il tema del sito, manipolando il template
 * theme.htm e il foglio di stile theme.css.
 */
public class ThemeEditMethod extends FormMethod {

	private static final long serialVersionUID = 1L;

	/** Il nome del metodo */
	public static final String METHOD_NAME = "theme_edit";

	/** Il path da cui leggere il theme.htm e theme.css di default */
	private static final String METAAMBIENTE_STANDARD_PATH = "metaAmbiente/standard/";

	public ThemeEditMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	@Override
	public Document processForm(HttpServletRequest request, Document xmlRequest, MethodResponse methodResponse)
			throws SerenaException {
		String path = ConstantsBaseLibrary.realpath + "/Template" + "/"
				+ METAAMBIENTE_STANDARD_PATH;

		// con errori nel form (token, captcha) il tema non si salva
		if (methodResponse.hasErrors()) {
			// When the form already has errors, nothing is written and the submitted document is
			// returned as it is.
			return xmlRequest;
		}
		try {
			String html = xmlRequest.selectSingleNode(".//html").getText();
			html = html.replace("@SEGNAPOSTO_", "@MOD_");
			String css = xmlRequest.selectSingleNode(".//css").getText();
			// The html file is written before the css file, so a failure on the css file leaves
			// the new html in place. The error is reported through methodResponse rather than
			// thrown.
			IoLibrary.writeTextFile(html, path + "/theme.htm");
			IoLibrary.writeTextFile(css, path + "/theme.css");
		} catch (IOException e) {
			LogService.getInstance().error("[THEME EDIT METHOD] Problemi durante il salvataggio del tema", e);
			methodResponse.addError("theme_save_error", 0, "Problemi durante il salvataggio del tema");
		}
		return xmlRequest;
	}

	@Override
	protected Document execQueryForGet(Document query, HttpServletRequest request) throws SerenaException {
		String path = ConstantsBaseLibrary.realpath + "/Template" + "/"
				+ METAAMBIENTE_STANDARD_PATH;
		try {
			String html = IoLibrary.readTextFile(path + "/theme.htm");
			html = html.replace("@MOD_", "@SEGNAPOSTO_");
			String css = IoLibrary.readTextFile(path + "/theme.css");
			query.selectSingleNode(".//html").setText(html);
			query.selectSingleNode(".//css").setText(css);
		} catch (IOException e) {
			// A read failure is only logged; the query goes back with whatever nodes were filled
			// before it.
			LogService.getInstance().error("[THEME EDIT METHOD] Problemi durante la lettura del tema", e);
		}
		return query;
	}

}
