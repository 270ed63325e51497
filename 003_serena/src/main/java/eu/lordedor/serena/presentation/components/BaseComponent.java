/*
 * Renders a component from a skeleton .htm file, filling its placeholders with values from the
 * ComponentParams given at construction. getContent finds and reads the file, then hands the text
 * to fill, which swaps in the component id, a label taken from the interface item and the
 * HTML-escaped data text. Subclasses can call fill on text they build themselves.
 */
package eu.lordedor.serena.presentation.components;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

/**
 * Componente costruito da ComponentParams: lo skeleton componentName e' cercato per classe,
 * metodo, modulo e modulo di default (ComponentLibrary.retrieveComponentFile).
 * Segnaposto: @NAME@ (id del componente), @LABEL@, @DATA@.
 */
public class BaseComponent extends PageComponent {

	private ComponentParams params;
	private String componentName;

	public BaseComponent(ComponentParams params, String componentName) {
		this.params = params;
		this.componentName = componentName;
	}

	/** Skeleton con i segnaposto sostituiti; "" se lo skeleton manca o non si legge. */
	public String getContent() {
		String ret = "";
		try {
			// Candidate paths are tried in this order: class folder in the module, method folder
			// in the module, then the same two in the default module. The first existing file
			// wins, and TemplateException means none exists.
			File f = ComponentLibrary.retrieveComponentFile(params.getDefaultModuleName(), params.getModuleName(), params.getMethodName(),
					params.getClassName(), componentName);
			// Decoded with the project encoding, so skeletons must be saved in it.
			ret = new String(Files.readAllBytes(f.toPath()), ConstantsBaseLibrary.ENCODING);
		} catch (TemplateException e) {
			return "";
		} catch (IOException e) {
			return "";
		}
		// Reached only when the file was read, so a missing skeleton yields "" with no
		// placeholders involved.
		return fill(ret);
	}

	/** Sostituisce @NAME@, @LABEL@ e @DATA@. */
	protected String fill(String content) {
		// The label is the interface item's parameter named after the method, as a direct child or
		// under xml/. With method "edit" it is the text of the item's edit element. It is null
		// when the item or element is absent.
		String label = ComponentLibrary.getStringParam(params.getMethodName(), getInterfaceItem());
		String ret = content.replace("@NAME@", getComponentId());
		if (label == null) {
			ret = ret.replace("@LABEL@", "");
		} else {
			ret = ret.replace("@LABEL@", label);
		}
		if (getData() == null) {
			ret = ret.replace("@DATA@", "");
		} else {
			// Only the data text is escaped; the label goes in as written.
			ret = ret.replace("@DATA@", StringEscapeUtils.escapeHtml(getData().getText()));
		}
		return ret;
	}

	protected ComponentParams getParams() {
		return params;
	}

	protected String getComponentName() {
		return componentName;
	}

	protected String getComponentId() {
		return params.getComponentId();
	}

	protected Element getData() {
		return params.getData();
	}

	protected Element getEntityItem() {
		return params.getEntityItem();
	}

	protected Element getInterfaceItem() {
		return params.getInterfaceItem();
	}

	protected HttpServletRequest getRequest() {
		return params.getRequest();
	}
}
