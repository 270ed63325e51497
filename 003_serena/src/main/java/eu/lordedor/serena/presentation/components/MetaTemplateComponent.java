package eu.lordedor.serena.presentation.components;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Componente che compone un meta template (realpath/metatemplate/&lt;nome&gt;.htm) sui propri dati.
 * Nel meta template #ID# diventa l'id del componente, #CLASS# la classe destinazione della
 * relazione, #FIELDS# i tag @tag_x@ dei campi con description_field=1 dell'interfaccia di quella classe.
 */
public abstract class MetaTemplateComponent extends BaseComponent {

	private static final String DESCRIPTION_FIELD_XPATH = "/bean/attributes/item[description_field = 1]/name";

	public MetaTemplateComponent(ComponentParams params, String componentName) {
		super(params, componentName);
	}

	/** Parametri con il meta template gia' tradotto in template. */
	protected RecursiveComponentParams createRecursiveParams(String templateContent) throws ComponentCreatorException {
		RecursiveComponentParams ret = new RecursiveComponentParams(getParams());
		String cls = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
		String fields = "";
		try {
			if (cls != null) {
				for (Element f : (List<Element>) (List) BeanCache.getInstance().getInterfaceBean(cls).selectNodes(DESCRIPTION_FIELD_XPATH)) {
					// i tag dei campi sono separati da uno spazio
					if (fields.length() > 0) {
						fields += " ";
					}
					fields += "@tag_" + f.getTextTrim() + "@";
				}
			}
		} catch (DocumentException e) {
			throw new ComponentCreatorException("[META TEMPLATE COMPONENT] interfaccia di " + cls + " non leggibile", e);
		}
		String classe = cls;
		if (classe == null) {
			classe = "";
		}
		ret.setTemplateContent(templateContent.replace("#ID#", metaId()).replace("#CLASS#", classe).replace("#FIELDS#", fields));
		return ret;
	}

	/* id del componente; nella parte aggiunta dalle sottoclassi "##" vale "#" e l'ultimo "#" chiude */
	private String metaId() {
		String base = getParams().getComponentId();
		if (base == null) {
			base = "";
		}
		String id = getComponentId();
		if (!id.startsWith(base) || id.length() == base.length())
			return id;
		String tail = id.substring(base.length()).replace("##", "#");
		if (tail.endsWith("#")) {
			tail = tail.substring(0, tail.length() - 1);
		}
		return base + tail;
	}

	/** Meta template composto sui dati del componente; "" se manca o se la composizione fallisce. */
	public String getContent() {
		File f = new File(ConstantsBaseLibrary.realpath + ConstantsBaseLibrary.META_TEMPLATE_DIR + "/" + getComponentName() + ".htm");
		try {
			RecursiveComponentParams p = createRecursiveParams(new String(Files.readAllBytes(f.toPath()), ConstantsBaseLibrary.ENCODING));
			DefaultTemplate t = new DefaultTemplate(getComponentName(), p.getTemplateContent(), true);
			PageComposer composer = new PageComposer(new BaseComponentCreator(p.getDefaultModuleName(), p.getModuleName(), p.getMethodName()));
			return fill(composer.applyTemplate(t, p.getData(), getRequest(), getParams().getComponentId()).replace("@NAME@", metaId()));
		} catch (IOException e) {
			LogService.getInstance().warn("[META TEMPLATE COMPONENT] meta template mancante: " + f);
		} catch (Exception e) {
			LogService.getInstance().error("[META TEMPLATE COMPONENT] composizione di " + getComponentName() + " fallita", e);
		}
		return "";
	}
}
