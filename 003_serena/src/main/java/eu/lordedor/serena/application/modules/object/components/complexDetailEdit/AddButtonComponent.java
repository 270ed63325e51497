/*
 * Builds the HTML for the add button of a linked field by filling placeholders in the "add_button"
 * skeleton. getContent takes a number from ComplexDetailEditMethod for the button id, writes the
 * multiple and active flags as text, renders the template over a blank instance of the linked
 * entity, and inserts the display title of the target type. The flags are set through setMultiple
 * and setActive after construction and are read only inside getContent, so they must be set before
 * it runs; if they are not, both stay false.
 */
package eu.lordedor.serena.application.modules.object.components.complexDetailEdit;

import eu.lordedor.serena.application.modules.object.ComplexDetailEditMethod;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AddButtonComponent extends ComplexDetailEditComponent{
	private static final String COMPONENT_NAME= "add_button";
	private static final String ADD_ID_PARAM= "@ADDID@";
	private static final String DIV_ID_PARAM= "@DIVID@";
	private static final String MULTIPLE_PARAM= "@MULTIPLE@";
	private static final String ADD_ATTIVO= "add-attivo";
	private static final String ADD_DISATTIVO= "add-disattivo";
	private static final String IS_ADD_ACTIVE= "@IS_ADD_ACTIVE@";
	private static final String HTML_PARAM= "@HTML@";
	private static final String TARGET_CLASS= "@TARGET_CLASS@";
	
	/**
	 * Composer and template are stored by the constructor and used only by getContent to render
	 * the blank instance.
	 */
	private PageComposer composer;
	private DefaultTemplate template;
	
	/**
	 * Both flags default to false, so the skeleton gets "false" and the inactive CSS class unless
	 * the caller changes them.
	 */
	private boolean multiple= false;
	private boolean active= false;
	
	public AddButtonComponent(String moduleName, String componentsPath,
			PageComposer composer, DefaultTemplate template,
			Element data, String id, Element entityItem,
			Element interfaceItem, HttpServletRequest request)
	throws ComponentCreatorException,PageComposerException {
		super(moduleName, componentsPath, data, id,
				interfaceItem, entityItem,  request,COMPONENT_NAME);
		
		setComposer(composer);
		setTemplate(template);

	}

	/**
	 * Works on a clone of the whole document, so the caller's data tree is left unchanged.
	 * container.getPath() finds the matching element in the copy, for example the cloned field at
	 * /root/item/field. Its children are then removed and only the new instance is added, and the
	 * element keeps its cloned ancestors.
	 */
	private Element createDataForAddButton(Element container,
			Element abstractObjectData) {

		Element root=XmlLibrary.getRootElement(container);
		Document tmp=DocumentHelper.createDocument((Element) root.clone());

		Element ret=(Element) tmp.selectSingleNode(container.getPath());

		ret=XmlLibrary.removeAllChildren(ret);
		ret.add(abstractObjectData);

		return ret;
	}
	@Override
	public String getContent(){

		String content = ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME);

		try{


			// The number from getUniqueid is turned into text and prefixed, giving an id such as
			// divADD_42.
			String functionName=""+ComplexDetailEditMethod.getUniqueid();

			content=content.replace(ADD_ID_PARAM, "divADD_"+functionName);
			content = content.replace(DIV_ID_PARAM, getId()+"_group");
			content = content.replace(MULTIPLE_PARAM, getMultiple());
			content=content.replace(IS_ADD_ACTIVE, getActive());

			// A blank instance of the linked entity, created with false as the second argument,
			// which the template renders as the button's inner HTML.
			Element createdData=ComplexDetailEditMethod.generateInstance( getEntityItem(),false);

			Element clonedData=createDataForAddButton(getData(), createdData);


			// Stays empty if the template fails, so @HTML@ is replaced by nothing and the rest of
			// the button is still built.
			String html= "";
			try {
				html=getComposer().applyTemplate(getId(),
						getTemplate(),
						clonedData,
						getRequest());
			} catch (SerenaException e) {
				LogService.getInstance().error("[ADD BUTTON COMPONENT] Problemi nell'applicare il template per la creazione del contenuto del pulsante", e);
			}

			content=content.replace(HTML_PARAM, html );

			Element targetInterfaceBean=null;
			String targetClassName;
			// The target type comes from the entity item's codomain. If that lookup throws, the
			// name of the first child of the cloned data, which is the blank instance just added,
			// is used instead.
			try {
				targetClassName = getEntityItem().elementText("codomain");
				targetInterfaceBean = BeanCache.getInstance().getInterfaceBean(targetClassName);
			} catch (Exception e) {
				targetClassName =((Element) clonedData.elements().get(0)).getName();
				targetInterfaceBean = BeanCache.getInstance().getInterfaceBean(targetClassName);
			}

			// The placeholder receives the bean's title_view text, not the class name itself.
			targetClassName=targetInterfaceBean.elementText("title_view");
			content=content.replace(TARGET_CLASS, targetClassName);




		} catch (DocumentException e) {
			// On a DocumentException the method still returns the skeleton, with only the
			// placeholders replaced up to that point.
			LogService.getInstance().error("Problemi nel leggere gli entity",e);
		}

		return content;
	}



	private PageComposer getComposer() {
		return composer;
	}

	private void setComposer(PageComposer composer) {
		this.composer = composer;
	}

	private DefaultTemplate getTemplate() {
		return template;
	}

	private void setTemplate(DefaultTemplate template) {
		this.template = template;
	}

	private String getMultiple(){
		String ret= "false";
		if (multiple)
			ret="true";
		return ret;
	}
	public void setMultiple(boolean multiple){
		this.multiple= multiple;
	}
	
	/**
	 * Maps the flag to a CSS class name: add-attivo when active, add-disattivo otherwise.
	 */
	private String getActive(){
		String ret=ADD_DISATTIVO;
		if (active)
			ret=ADD_ATTIVO;
		return ret;
	}
	
	public void setActive(boolean active){
		this.active=active;
	}

}
