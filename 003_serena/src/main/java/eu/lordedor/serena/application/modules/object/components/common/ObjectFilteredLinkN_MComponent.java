/*
 * Renders an n-to-m relation field for the detail_edit view, and does all its work in the
 * constructor. The entity item of the data element, found by the element's parent and name, gives
 * the "codomain" target class. A template for that class is looked up with a default path and a
 * module-specific path, and a PageComposer built on the common creator applies it to the data. The
 * label and name placeholders are then filled, and getContent only returns the stored string.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ObjectFilteredLinkN_MComponent extends OldPageComponent {
	protected static final String COMPONENT_NAME = "filtered_rel_n_m";
	/**
	 * Holds the rendered HTML; it stays "" when the work in the constructor stops before the
	 * template is applied.
	 */
	String content = "";
	private BeanCache beanCache = BeanCache.getInstance();
	private static final String COMPONENT_DIR = "components";
	protected static final String LABEL = "@LABEL@";
	protected static final String NAME = "@NAME@";


	public ObjectFilteredLinkN_MComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request ) {
		super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request, COMPONENT_NAME);
		
		//backdoor to reuse common componentCreator
		PageComposer pagecomposer = new PageComposer(new BaseComponentCreator("common","common",""));
		try {
			//data to EntityBean
			Element item = beanCache.getEntityItem(data.getParent(), data.getName());
			String target=ComponentLibrary.getStringParam("codomain", item);
			DefaultTemplate template = TemplateFactory.getTemplate(getDefaultContext(), getContext(), target);
			content = pagecomposer.applyTemplate(template, data, request);
			String name = ComponentLibrary.getStringParam("name", getInterfaceItem());
			String label = ComponentLibrary.getStringParam("detail_edit",getInterfaceItem());
			content = content.replace(LABEL, label);
			// The name placeholder gets getMyPrefix plus the interface "name" parameter; the
			// prefix is empty here, so "tags" stays "tags" unless an overriding class returns
			// something else.
			content = content.replace(NAME, getMyPrefix()+name);

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (PageComposerException e) {
			e.printStackTrace();
		}
	}

	protected String getMyPrefix(){
		return "";
	}
	
	/**
	 * Generic template path, e.g. "components/object/detail_edit/filtered_rel_n_m".
	 */
	private String getDefaultContext(){
		return COMPONENT_DIR+"/object/"+ getMethodName() + "/" + COMPONENT_NAME;
	}

	/**
	 * Module-specific path, e.g. module "shop" gives
	 * "components/shop/detail_edit/filtered_rel_n_m"; both paths are handed to
	 * TemplateFactory.getTemplate.
	 */
	private String getContext(){
		return COMPONENT_DIR+"/" + getModuleName() + "/" + getMethodName() +"/"+ COMPONENT_NAME;
	}
	
	@Override
	protected String getMethodName() {
		return "detail_edit";
	}
	/**
	 * Builds a root element holding the interface bean of the target class,
	 * whose items are enriched with the type and inverse of the entity bean.
	 */
	private Element prepareBeanForFilter(String target) {
		Element ret = DocumentHelper.createElement("root");
		try {
			Element entity = beanCache.getEntityBean(target);
			Element iface = beanCache.getInterfaceBean(target);
			//copy type and inverse of each entity item into the matching interface item
			List<Element> selectNodes = (List) entity.selectNodes("//attributes/item");
			Collection<Element> itemsEntity = (Collection<Element>) selectNodes;
			for (Element item : itemsEntity) {
				String itemName = item.element("xml").elementText("name");
				// Interface items are matched by name, and entity attributes that have no
				// interface item are skipped.
				Element itemInterface = (Element) iface.selectSingleNode("//item[name=\""+itemName+"\"]");
				if (itemInterface != null) {
					// Clones are added because a dom4j node can have only one parent, so the
					// entity bean keeps its own type and inverse nodes.
					itemInterface.add( (Element) item.element("type").clone());
					if (item.selectSingleNode("./xml/inverse") != null) {
						itemInterface.add( (Element) item.selectSingleNode("./xml/inverse").clone());
					}
				}
			}
			ret.add(iface);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public String getContent() {
		return content;
	}

}
