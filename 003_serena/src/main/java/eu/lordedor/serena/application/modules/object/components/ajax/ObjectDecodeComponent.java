/*
 * Renders an AJAX decode drop-down. It fills the "decode" skeleton's placeholders with the field
 * label, the prefixed field name, the option list, help text, required markers and a link for
 * editing the decode class, then runs the option parser over the result. Options come from the
 * inherited getOptions, which reads the decoding cache first. When getOptions falls back to a data
 * query, the override of getOptionsDataResponse here answers from the sd_children already held in
 * the component data. It sends a real request only when that data has no child elements.
 */
package eu.lordedor.serena.application.modules.object.components.ajax;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.optionsparser.OptionParser;
import eu.lordedor.serena.presentation.optionsparser.OptionTemplateException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public class ObjectDecodeComponent extends
		eu.lordedor.serena.application.modules.object.components.common.ObjectDecodeComponent {
	
	private static final String COMPONENT_NAME = "decode";
	
	//Costanti usate per il replace
	private static final String LABEL = "@LABEL@";
	private static final String NAME = "@NAME@";
	private static final String OPTIONS = "@OPTIONS@";
	private static final String HELP = "@HELP@";
	private static final String NEEDED = "@NEEDED@";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String DECODE_HREF = "@DECODE_HREF@";
	private static final String DECODE_EDIT_HREF = "?q=@MODULE@/" +
			"detail_edit&amp;p=_system_decode/_m__system_decode&amp;" +
			"a=_a_sd_class/_v_@DECODE_CLASS@";	
	/**
	 * Put before the field name in the NAME placeholder: prefix "row1_" and name "color" give
	 * "row1_color".
	 */
	private String keyPrefix;
	
	public ObjectDecodeComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request, String keyPrefix) {		
		super(componentsPath, data, id, interfaceItem, entityItem, request);
		this.keyPrefix = keyPrefix;
	}
	
	/**
	 * Costruisce il contenuto del componente a partire dallo skeleton "decode",
	 * sostituendo i segnaposto e applicando l'Option Parser.
	 */
	@Override
	public String getContent() {
		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		String label = ComponentLibrary.getStringParam("filter", getInterfaceItem());
		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
		
		//Sostituzioni di base
		content = content.replace(LABEL, label);
		content = content.replace(NAME, keyPrefix + name);        
		// Nothing is preselected, because option rendering compares each value against this empty
		// string.
		content = content.replace(OPTIONS, getOptions(""));
		content = content.replace(HELP, getHelp());
		content = content.replace(NEEDED, getNeeded());
		content = content.replace(CHK_NOT_NULL, getCheckNotNull());
		content = content.replace(DECODE_HREF, getDecodeHref());
		// Replaced after the other substitutions, so a @CONTEXT@ token inside the label, help or
		// options is resolved too.
		content = content.replace("@CONTEXT@", getRequest().getContextPath());
		
		try {
			// If parsing fails, the error is logged and the substituted but unparsed content is
			// still returned.
			content = OptionParser.parse(content);
		}
		catch (OptionTemplateException e) {
			LogService.getInstance().error("[AJAX OBJECT DECODE COMPONENT] Problemi durante l'esecuzione dell'Option Parser", e);	
		}			
		
		return content;		
	}
	
	/**
	 * Se la richiesta è "vuota" delega alla superclasse, altrimenti
	 * restituisce i figli di sd_children presenti nei dati
	 */
	@Override
	protected Document getOptionsDataResponse(Document xmlRequest) throws DataManagerException {		
		Document ret = null;
		
		// A data element without children means no preloaded values, so the parent's data-layer
		// request is used.
		if (isAnEmptyRequest()) ret = super.getOptionsDataResponse(xmlRequest);
		else {
			ret = XSerenaLibrary.createXSerenaDocument("response");
			ret = XSerenaLibrary.addService(ret, "get");
			
			Element serviceElement = XSerenaLibrary.selectServiceElement(ret);			
			// Takes the first sd_children anywhere in the data document. If there is none, the new
			// response is returned with an empty service element.
			Element chEl = (Element)this.getData().selectSingleNode("//sd_children");
			if (chEl != null) {
				List<Element> subNodes = chEl.elements();
				for (Element node : subNodes) 
					serviceElement.add((Element)node.clone());
				
				return ret;
			}			
		}
		
		return ret;
	}
	
	private String getHelp() {
		String ret = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		if (ret == null) ret = "";
		
		return ret;
	}
	
	private String getNeeded() {
		String ret = "";
		
		// Required fields get the "object-needed" marker and all others "object-optional".
		boolean isNeeded = ComponentLibrary.getBooleanParam("needed", getInterfaceItem());
		if (isNeeded) ret = "object-needed";
		else ret = "object-optional";
		
		return ret;
	}
	
	private String getCheckNotNull() {
		String ret = "";
		
		boolean isNeeded = ComponentLibrary.getBooleanParam("needed", getInterfaceItem());
		// Reads the same needed flag as getNeeded, written out as the text "true" or "false" for
		// the not-null check.
		if (isNeeded) ret = "true";
		else ret = "false";
		
		return ret;
	}
	
	private String getDecodeHref(){
		String ret = DECODE_EDIT_HREF;
		
		// Inserts the entity item's decode_class into the edit link template.
		ret = ret.replace("@DECODE_CLASS@", ComponentLibrary.getStringParam("decode_class", getEntityItem()));
		ret = ret + "&amp;r=lnm";
		ret = ret + "&amp;r=lnm";
		
		return ret;
	}
	
	private boolean isAnEmptyRequest() {
		// Only child elements count: a data element holding just text or attributes is still
		// treated as empty.
		if (this.getData().elements().size()==0) return true;
		
		return false;
	}

}
