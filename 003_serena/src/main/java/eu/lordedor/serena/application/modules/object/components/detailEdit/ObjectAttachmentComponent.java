/*
 * Renders the edit form fragment for an attachment field. It picks a skeleton, then fills an
 * ActiveTemplate with the help text, the required-state markers, the stored attachment's ID, link
 * and alt texts, and the label, name, class, instance and type values. The data element may hold a
 * child named after the entity's target class. When that child has an ID, the template shows its
 * REMOVE blocks; otherwise it shows its NEW blocks. Text taken from the stored attachment is
 * HTML-escaped before insertion.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectAttachmentComponent extends ObjectComponent
{
	private static final String COMPONENT_NAME = "attachment";
	private static final String COMPONENT_NAME_HIDDEN = "attachment-disabled";
	private static final String MULTIPLE_INSTANCES_SYMBOL = "_";
	private static final String NEEDED = "NEEDED";
	private static final String CHK_NOT_NULL = "@CHK_NOT_NULL@";
	private static final String HELP = "HELP";

	// costruttore
	public ObjectAttachmentComponent(
			String componentsPath,
			Element data,
			String id,
			Element interfaceItem,
			Element entityItem,
			HttpServletRequest request
		)
	{
		// The empty component name is not used to pick the skeleton here, because getContent loads
		// "attachment" or "attachment-disabled" by its own constants.
		super(componentsPath, data, id, interfaceItem, entityItem, request, "");
	}

	@Override
	public String getContent()
	{
		String content = ""; 
		// si leggono il nome dell'attributo e la classe di destinazione
		String attrName = ComponentLibrary.getStringParam("name", getInterfaceItem());
		String targetClass = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
		// se il nome contiene il simbolo di ripetizione e non ci sono dati per la classe,
		// si parte dal componente disabilitato
		if (attrName.indexOf(MULTIPLE_INSTANCES_SYMBOL) > -1 && getData().element(targetClass) == null) {
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME_HIDDEN);
			// si cerca l'ultima istanza del simbolo di ripetizione
			int indexOfMIS = -1, indexOfLastMIS = -1;
			// Steps from one underscore to the next until indexOf returns -1, leaving
			// indexOfLastMIS at the last one; for "a_b_3" it ends at index 3.
			do {
				indexOfMIS = attrName.indexOf(MULTIPLE_INSTANCES_SYMBOL, indexOfLastMIS + 1);
				if (indexOfMIS > -1) {
					indexOfLastMIS = indexOfMIS;
				}
			}while (indexOfMIS > -1);
			try {
				// The parsed number is discarded; the call only tests whether the suffix is an
				// integer.
				Integer.parseInt(attrName.substring(indexOfLastMIS + 1, attrName.length()));
			} catch (NumberFormatException e) {
				// suffisso non numerico: si usa il componente normale
				content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
			}
		} else {
			// altrimenti si usa il componente normale
			content = ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME);
		}
		
		ActiveTemplate contentTemplate = new ActiveTemplate(content);
		Element anAttach = getData().element(targetClass);
		String help = ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
		
		if(help != null){
			contentTemplate.replaceTag(HELP, help);
		}else{
			contentTemplate.replaceTag(HELP, "");
		}
				
		if(ComponentLibrary.getBooleanParam("needed", getInterfaceItem())){
			contentTemplate.replaceTag(NEEDED, "object-needed");
			contentTemplate.replaceTag(CHK_NOT_NULL, "true");
		}else{
			contentTemplate.replaceTag(NEEDED, "object-optional");
			contentTemplate.replaceTag(CHK_NOT_NULL, "false");
		}
		
		// An attachment counts as present only when the target-class child exists and itself has
		// an ID child; a child without ID gets the new-upload blocks and blank texts.
		if(anAttach != null && anAttach.element("ID") != null){
			contentTemplate.replaceTag("ID",anAttach.elementText("ID"));
			contentTemplate.replaceTag("LINK_VAL", escapeHtml(getData().element(targetClass).elementText("sa_link_text")));
			contentTemplate.replaceTag("ALT_VAL", escapeHtml(getData().element(targetClass).elementText("sa_alt_text")));
			contentTemplate.publishBlock("REMOVE");
			contentTemplate.publishBlock("REMOVE1");
		}else{
			contentTemplate.replaceTag("LINK_VAL", "");
			contentTemplate.replaceTag("ALT_VAL", "");
			contentTemplate.publishBlock("NEW");
			contentTemplate.publishBlock("NEW1");
		}
		

		String label = ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
		String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
		
		contentTemplate.replaceTag("LABEL", label);
		contentTemplate.replaceTag("ELEM", name);
		contentTemplate.replaceTag("CLASS", ComponentLibrary.getXSerenaParamClass(getEntityItem()));
		contentTemplate.replaceTag("INSTANCE", getInstanceItem("ID").getText());
		contentTemplate.replaceTag("TYPE", ComponentLibrary.getStringParam("type", getEntityItem()));
		
		// Publishing comes after every tag and block has been set, and getContenuto then returns
		// the published text.
		contentTemplate.publish();
		
		return contentTemplate.getContenuto();		
	}

	/**
	 * Replaces the ampersand first so the ampersands of the entities added afterwards are not
	 * escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;". Null input returns null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
