/*
 * Renders one node of the navigation map. The constructor splits the template into the @...@
 * placeholders that contain "_id_" (the child part) and everything else (the ground part), then
 * renders each part separately through the PageComposer. It also takes the node's label and id
 * from the data and the interface bean. getContent fills the "istance" skeleton with these values
 * and marks the node selected when both id and class match the selection.
 */
package eu.lordedor.serena.application.modules.map;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 *
 * Implementa un componente che corrisponde ad una istanza del componente.
 *
 */
public class MapInstanceComponent extends OldPageComponent{

	private String 	innerContent 	= "";
	private String 	id 				= "";
	private String 	cls 			= "";
	private String  etichetta 		= "";
	private String 	figliContent 	= "";
	/**
	 * Overwritten by the twelve-argument constructor, possibly with null; getContent treats null
	 * as no selection.
	 */
	private String 	selected_id 	= "";
	private String 	currentClass 	= "";

	public MapInstanceComponent(String componentsPath, PageComposer composer,
					   DefaultTemplate template, Element data,
					   String id, Element entityItem, Element interfaceItem,
					   Element entityBean, Element interfaceBean, HttpServletRequest request, String selected_id, String current_class)
									   throws ComponentCreatorException{

		// Delegates all rendering to the ten-argument constructor, then stores the selection pair.
		this(componentsPath,composer,template,data,id,entityItem,interfaceItem,entityBean,interfaceBean,request);
		this.selected_id = selected_id;
		this.currentClass = current_class;
	}
	public MapInstanceComponent(String componentsPath, PageComposer composer,
					   DefaultTemplate template, Element data,
					   String id, Element entityItem, Element interfaceItem,
					   Element entityBean, Element interfaceBean, HttpServletRequest request)
									   throws ComponentCreatorException{
		super(componentsPath, data, id, entityItem, interfaceItem, request, "");//per ora il tipo e' vuoto

		try{
			String contenutoGroud 		= "";
			String contenutoFigli 		= "";
			String templateContent 		= template.getContenuto();
			String contenutoCompleto	= templateContent;
			int 	indexTagId 		= -1;
			int 	endTagIdright 	= -1;
			int 	indexAtEnd 		= -1;
			int 	indexAtBegin 	= -1;

			String tag 	= "";

			// Each pass takes the first "_id_", widens it to the nearest @ before it and the first
			// @ after it, appends that placeholder to contenutoFigli and removes every copy of it
			// from the template. Example: in "@NAME@ @child_id_list@", "_id_" sits at 13, the @
			// before it at 7 and the @ after it at 21, so the tag is "@child_id_list@" and "@NAME@
			// " remains.
			while(templateContent.contains("_id_")){
				indexTagId		= templateContent.indexOf("_id_");
				String leftContent 		= templateContent.substring(0, indexTagId);
				String righrContent 	= templateContent.substring(indexTagId);

				endTagIdright 	= righrContent.indexOf("@");
				indexAtEnd 		= indexTagId + endTagIdright;
				indexAtBegin	= leftContent.lastIndexOf("@");
				tag 			= templateContent.substring(indexAtBegin, indexAtEnd + 1);

				contenutoFigli += tag;
				templateContent = templateContent.replace(tag, "");
			}

			contenutoGroud = templateContent;

			// The template object is shared, so it is set to the ground part only for this render
			// and is restored to its full text right after, keeping it intact for the caller.
			template.setContenuto(contenutoGroud);
			this.innerContent 	= composer.applyTemplate(id, template, data, request);

			template.setContenuto(contenutoCompleto);
			// The child placeholders are rendered from a clone so that the shared template is not
			// modified again; the rendered children are wrapped in a ul list only when the result
			// is not blank.
			DefaultTemplate tempTemplate = template.clone();
			tempTemplate.setContenuto(contenutoFigli);
			this.figliContent 	= composer.applyTemplate(id, tempTemplate, data, request);
			if(this.figliContent.trim().length()!=0)
				this.figliContent = "<ul>"+this.figliContent+"</ul>";

			cls = data.getName();

			// Label rule: title_view of the interface bean if present, else title, else the class
			// name with underscores turned into spaces, so "order_line" becomes "order line".
			Element codomain = BeanCache.getInstance().getInterfaceBean(cls);
			etichetta        = cls.replace("_", " ");
			Element titleview= codomain.element("title_view");
			Element title    = codomain.element("title");

			if(titleview!=null){
				etichetta    = titleview.getText();
			}else
				if(title!=null){
					etichetta    = title.getText();
			}
			// Without an ID child, the id stays the empty string.
			if(data.element("ID")!=null){
				this.id	= data.elementText("ID");
			}

		}catch (PageComposerException e) {
			// Both exception types are rewrapped with their message only.
			throw new ComponentCreatorException(e.getMessage());
		} catch (DocumentException e) {
			 throw  new ComponentCreatorException(e.getMessage());
		}

	}

	/**
	 * Implementato. Ritorna al pagecomposer il frammento relativo al componente
	 * istanza.
	 */
	@Override
	public String getContent() {

		String skeleton = ComponentLibrary.getComponentSkeleton(this.getComponentsPath(), "istance");
		skeleton = skeleton.replace("@ID@", this.id);
		skeleton = skeleton.replace("@TRIMMED_CLS@",this.etichetta);
		skeleton = skeleton.replace("@CLS@", this.cls);
		skeleton = skeleton.replace("@CONTENUTO_GROUND@", this.innerContent);
		skeleton = skeleton.replace("@CONTENUTO_FIGLI@", this.figliContent);

		if(selected_id!=null){

			// Writes "selezione_mappa" into @SELECTED@ only when the selected id and the current
			// class both equal this node's id and class; in every other case the marker is
			// removed.
			if(selected_id.equals(id)&&(currentClass).equals(cls)){
				skeleton = skeleton.replace("@SELECTED@", "selezione_mappa");
			}else
				skeleton = skeleton.replace("@SELECTED@", "");
		}else
			skeleton = skeleton.replace("@SELECTED@", "");
		return skeleton;

	}

}
