/*
 * Base decode component. It builds HTML option lists for a drop-down whose values come from the
 * decode class named in the entity item. getOptions uses either the in-memory decoding system or a
 * data-layer select on _system_decode, and the cache path falls back to the select when the class
 * cannot be fetched. Both paths emit one escaped option per value, with value and text equal and
 * "selected" set on an exact string match. getContent renders nothing here. Subclasses supply the
 * markup and may override usesCache, getOptionsDataResponse or getXmlRequest to change where
 * options come from.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * <p>Classe che fornisce le funzionalità per creare il componente decode 
 * attraverso i tag &lt;decode&gt;</p>
 * 
 */
public class ObjectDecodeComponent extends ObjectLinkN_1Component {

	public static final String SELECTED = "selected=\"selected\"";
	
	public ObjectDecodeComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		super(componentsPath, data, id, interfaceItem, entityItem, request);
	}
	
	/**
	 * Indica se utilizzare o meno la cache per inizializzare il contenuto della tendina
	 */
	protected boolean usesCache() {
		// Returning false in a subclass makes getOptions run a data query on every call.
		return true;  
	}
	
	/**
	 * Il componente base non produce contenuto
	 */
	@Override
	public String getContent() {
		return "";
	}
	
	/**
	 * Restituisce le opzioni della tendina, dalla cache o dal db
	 * @param selectedVal valore da marcare come selezionato
	 * @return le opzioni html
	 */
	protected String getOptions(String selectedVal) {
		return (usesCache()) ? getOptionsFromCache(selectedVal) : getOptionsFromDb(selectedVal);
	}
	
	
	protected String getOptionsFromDb(String selectedVal) {
		String decodeClass = ComponentLibrary.getStringParam("decode_class", getEntityItem());
		// Sends the request through getOptionsDataResponse, which subclasses may override to
		// answer without a query.
		Document xmlRequest = getXmlRequest(decodeClass);
		
		StringBuffer options = new StringBuffer();
		String optionsTmp = null;
		Document xmlResponse = null;
		try {
			xmlResponse = getOptionsDataResponse(xmlRequest);
			// A null response, as after a permission error, yields an empty option list instead of
			// an exception.
			if (xmlResponse == null) {
				return options.toString();
			}
			String optionTpl = "<option value=\"@VALUE@\" @SELECTED@>@VALUE@</option>";
		
			Element xmlResponseRootElement = xmlResponse.getRootElement();
			// Reads only the _system_decode children of the service element and skips records that
			// lack sd_description.
			Collection<Element> elements = xmlResponseRootElement.element("service").elements("_system_decode");
			for(Element element : elements){

				if(element.element("sd_description")!=null) {
					String value = element.elementText("sd_description");
					// sd_description is both the option value and its text, so the submitted value
					// is the description rather than sd_value or ID.
					optionsTmp = optionTpl.replace("@VALUE@", escapeHtml(value));
					// Controllo se il valore e' selezionato
					if (selectedVal.equals(value)) {
						optionsTmp = optionsTmp.replace("@SELECTED@", SELECTED);
					}
					else{
						optionsTmp = optionsTmp.replace("@SELECTED@", "");
					}
					options.append(optionsTmp);
				}
			}
		} catch (DataManagerException e) {

			// Data errors are logged, and the options built so far are returned.
			LogService.getInstance().error("[ObjectDecodeComponent] I cannot get decoding for " + decodeClass + ": " + e.getMessage());
		}		
		return options.toString();
	}
	
	protected String getOptionsFromCache(String selectedVal) {
		String decodeClass = ComponentLibrary.getStringParam("decode_class", getEntityItem());
		TreeSet<String> theClassSet = null; 
		StringBuffer options = new StringBuffer();
		String optionsTmp = null;
		
		String optionTpl = "<option value=\"@VALUE@\" @SELECTED@>@VALUE@</option>";
		
		try {
			// Values come back as a TreeSet, so options appear in natural string order and each
			// value appears once.
			theClassSet = DecodingSystem.getInstance().getClassAsTreeSet("it", decodeClass);
		} catch (SerenaException e) {
			e.printStackTrace();
			LogService.getInstance().error("[ObjectDecodeComponent] -> could not fetch class "+decodeClass+ " from DecodeSystem (and is therefore trying from db): "+e.getMessage());
			// When the decoding system fails, the same options are rebuilt from a data query.
			return getOptionsFromDb(selectedVal);
		}

		// Get the Iterator
		Iterator<String> i = theClassSet.iterator(); 
		
		while(i.hasNext()) {
			String decodeVal = i.next();
			optionsTmp = optionTpl.replace("@VALUE@", escapeHtml(decodeVal));
			// Controllo se il valore e' selezionato
			if (selectedVal.equals(decodeVal)) {
				optionsTmp = optionsTmp.replace("@SELECTED@", SELECTED);
			}
			else{
				optionsTmp = optionsTmp.replace("@SELECTED@", "");
			}
			options.append(optionsTmp);
		}
		
		return options.toString();
	}
	
	protected Document getOptionsDataResponse(Document xmlRequest) throws DataManagerException {
		Document ret = null;
		try {
			// Permission errors are logged and become a null response. DataManagerException is
			// passed on to the caller.
			ret = ApplicationLibrary.getData(xmlRequest, getRequest());
		}
		catch (PermissionException e) {
			LogService.getInstance().error("[ObjectDecodeComponent] permission denied reading decoding: " + e.getMessage());
		}
		
		return ret;
	}
	
	@Override
	public Document getXmlRequest(String decodeClass) {		
		// Builds a one-level select on _system_decode that returns ID, sd_value and
		// sd_description, filtered on sd_class equal to the decode class.
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader("fake", "get", "_system_decode");
		currentElement.addAttribute("operation", "select");
		currentElement.addAttribute("target", "?");
		currentElement.addAttribute("target-levels", "1");
		String orderby = null;
		try {
			// The sort field comes from order_by in the _system_decode entity bean. If that bean
			// is unreadable or has no order_by, sd_description is used.
			orderby = BeanCache.getInstance().getEntityBean("_system_decode").elementText("order_by"); 
		} catch (DocumentException e) {
			orderby = "sd_description";
		}
		if(orderby==null) orderby = "sd_description";
		currentElement.addAttribute("order-by", orderby);
		currentElement.addElement("ID");
		currentElement.addElement("sd_value");
		currentElement.addElement("sd_description");
		// currentElement moves down into condition/sd_class, but getDocument on the nested element
		// still returns the whole request.
		currentElement = currentElement.addElement("condition");
		currentElement = currentElement.addElement("sd_class");
		currentElement.setText(decodeClass);
		
		return currentElement.getDocument();
	}

	/**
	 * Escapes the five HTML-special characters; a null input is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
