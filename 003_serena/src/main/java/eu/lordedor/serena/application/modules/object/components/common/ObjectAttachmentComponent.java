/*
 * Renders a link to a record's attached object by filling a template from the attachment element
 * named by the entity's class parameter. If the attachment is missing or has ID "0", the component
 * returns nothing, or an empty table cell in list views. Link-type attachments use their stored
 * link text as the target. Other attachments point to the Attachment servlet by ID, and plain file
 * attachments also show their size in KB. Subclasses can change the attachment tag through
 * getAttachmentClass and the target through getAttachmentLink.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.ComponentParams;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectAttachmentComponent extends ObjectComponent {
	public final static String COMPONENT_NAME = "attachment";

	private final static String LABEL = "LABEL";
	protected final static String NAME = "NAME";
	protected final static String LINK = "LINK";
	
	private final static String BASE_LINK = "@CONTEXT@/Attachment?q=get&amp;id=";
	
	public ObjectAttachmentComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request) {
		this(componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
	}
	
	public ObjectAttachmentComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request, String componentName) {
		super(componentsPath, data, id, interfaceItem, entityItem, request, componentName);
	}
			
	public ObjectAttachmentComponent(ComponentParams params, String componentsPath, String componentName) {
		super(params, componentsPath, componentName);
	}
	
	@Override
	public String getContent() {
		// The skeleton name comes from the constructor, so a subclass that passes another
		// componentName renders with its own template.
		ActiveTemplate content = new ActiveTemplate(ComponentLibrary.getComponentSkeleton(getComponentsPath(), getComponentName()));

		String targetClass = getAttachmentClass();
		Element anAttach = getData().element(targetClass);
		
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem()); 
		// An attachment whose ID is "0" is handled the same as a missing attachment.
		if(anAttach!=null && !anAttach.elementText("ID").equals("0")) {
			content.replaceTag("ID",anAttach.elementText("ID"));
			// For link attachments, the escaped sa_link_text becomes the LINK target and
			// sa_alt_text serves as both tooltip and visible text.
			if(getData().element(targetClass).elementText("sa_content_type")!=null && getData().element(targetClass).elementText("sa_content_type").equals("link")) {
				content.replaceTag(LINK,escapeHtml(getData().element(targetClass).elementText("sa_link_text")));
				content.replaceTag("TITLE",escapeHtml(getData().element(targetClass).elementText("sa_alt_text")));
				content.replaceTag("LINK_TEXT",escapeHtml(getData().element(targetClass).elementText("sa_alt_text")));
				content.replaceTag(LABEL,label);
			} else {
				content.replaceTag(LABEL,label);
				content.replaceTag(LINK,getAttachmentLink(targetClass));
				content.replaceTag("TITLE",escapeHtml(getData().element(targetClass).elementText("sa_alt_text")));
				String linkText = escapeHtml(getData().element(targetClass).elementText("sa_link_text"));
				// The size is added only when sa_size is present and sa_type equals the
				// CAMPO_ATTACHMENT constant as text.
				if(getData().element(targetClass).elementText("sa_size")!=null && getData().element(targetClass).elementText("sa_type").equals((new Integer(ConstantsEntityBean.CAMPO_ATTACHMENT)).toString())) {
					try {
						// Bytes are integer-divided by 1024, so 5000 gives " (4 KB)". A
						// non-numeric size is caught and leaves the link text unchanged.
						linkText += " ("+(new Integer(getData().element(targetClass).elementText("sa_size")).intValue()/1024)+" KB)";
					} catch(Exception e) {
						/* Non aggiungo niente */
					}
				}
				content.replaceTag("LINK_TEXT",linkText);
			}
			content.replaceTag(NAME, getComponentName());
			content.publish();
			
			return content.getContenuto();
		} else {
			// The last segment of the components path tells whether a list is being rendered, as
			// in a path ending "/list".
			String[] parts = getComponentsPath().split("/");
			
			// In a list whose template holds a table cell, an empty cell keeps the columns
			// aligned. Everywhere else nothing is emitted.
			if(content.getContenuto().contains("<td") && parts[parts.length-1].equals("list")) {
				/* Sono lista ed ho contenuto, inserisco una td vuota */
				return "<td>&nbsp;</td>";
			} else {
				return "";
			}
		}			
	}
	
	/**
	 * Recupero il nome del tag relativo all'oggetto allegato
	 */
	protected String getAttachmentClass() {
		return ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
	}
	
	protected String getAttachmentLink(String attachmentClass) {
		Element anAttach = getData().element(attachmentClass);
	
		// Expects the attachment element to exist; getContent calls this only after it has checked
		// that.
		return BASE_LINK+anAttach.elementText("ID");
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
