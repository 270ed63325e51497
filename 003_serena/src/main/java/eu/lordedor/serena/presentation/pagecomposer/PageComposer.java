package eu.lordedor.serena.presentation.pagecomposer;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.functions.FunctionParser;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Compone template e dati. Per ogni figlio c dei dati: se il template ha la sotto-entita'
 * c_id_n il ComponentCreator crea un'istanza (figli di radice o di slot) o un contenitore
 * (slot di un'istanza), il cui testo va al posto di @tag_c_id_n@; altrimenti @tag_c@ riceve
 * il componente di base. Gli altri @tag_x@ diventano "", ogni altro @TAG@ resta.
 * Id dei campi: istanza "#ID_Classe#_#obj_ID", slot "idIstanza.slot", livelli separati da ".".
 * Il livello piu' esterno applica le funzioni di preparse al template e di postparse al risultato.
 */
public class PageComposer {

	public static final String BEGIN_INSTANCE = "#ID_";
	public static final String END_INSTANCE = "#_#obj_";
	private static final Pattern TAG = Pattern.compile("@tag_([^@\\s]+)@");

	private ComponentCreator creator;

	public PageComposer(ComponentCreator cc) {
		this.creator = cc;
	}

	public String applyTemplate(DefaultTemplate template, Element data, HttpServletRequest request) throws PageComposerException {
		return applyTemplate(template, data, request, "");
	}

	/** Livello piu' esterno con id iniziale: i figli dei dati sono istanze. */
	public String applyTemplate(DefaultTemplate template, Element data, HttpServletRequest request, String id) throws PageComposerException {
		DefaultTemplate t = template.clone();
		preparse(t, request, new IdentityHashMap<DefaultTemplate, Boolean>());
		String composto = compose(StringUtils.defaultString(id), t.getContenuto(), t, data, request, false);
		return FunctionParser.getInstance().postparse(request, composto);
	}

	/* preparse sul testo del template e di ogni sotto-entita' (sulla copia) */
	private static void preparse(DefaultTemplate t, HttpServletRequest request, IdentityHashMap<DefaultTemplate, Boolean> seen) {
		seen.put(t, true);
		t.setContenuto(FunctionParser.getInstance().preparse(request, t.getContenuto()));
		for (DefaultTemplate s : t.getSubentities().values())
			if (!seen.containsKey(s))
				preparse(s, request, seen);
	}

	/** Passo ricorsivo dei componenti: id e' quello del dato (istanza se l'ultimo tratto inizia per #ID_). */
	public String applyTemplate(String id, DefaultTemplate template, Element data, HttpServletRequest request) throws PageComposerException {
		id = StringUtils.defaultString(id);
		boolean isInstance = id.substring(id.lastIndexOf('.') + 1).startsWith(BEGIN_INSTANCE);
		return compose(id, template.getContenuto(), template, data, request, isInstance);
	}

	/* sostituisce ogni @tag_x@ di source; lo stesso tag e' composto una sola volta */
	private String compose(String id, String source, DefaultTemplate template, Element data, HttpServletRequest request, boolean dataIsInstance)
			throws PageComposerException {
		Map<String, String> done = new HashMap<String, String>();
		Matcher m = TAG.matcher(source);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			String value = done.get(key);
			if (value == null) {
				value = "";
				if (data != null) {
					value = fill(key, id, template, data, request, dataIsInstance);
				}
				done.put(key, value);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/* testo dei componenti per i figli dei dati che corrispondono al tag key */
	private String fill(String key, String id, DefaultTemplate template, Element data, HttpServletRequest request, boolean dataIsInstance)
			throws PageComposerException {
		DefaultTemplate sub = template.getSubentity(key);
		String name = key;
		if (sub != null) {
			name = sub.getElementName();
		}
		// gli item dello slot dipendono solo dai dati e dal nome: si leggono una volta per tutti i figli
		List<Element> children = data.elements(name);
		String slotId = childId(id, name);
		Element entityItem = null;
		Element interfaceItem = null;
		if (!children.isEmpty() && (dataIsInstance || sub == null)) {
			entityItem = item(true, data, name);
			interfaceItem = item(false, data, name);
		}
		StringBuilder ret = new StringBuilder();
		try {
			for (Element c : children) {
				PageComponent pc;
				if (sub == null) {
					pc = creator.createGroundComponent(name, c, slotId, entityItem, interfaceItem, request);
				} else if (dataIsInstance) {
					pc = creator.createContainerComponent(name, this, sub, c, slotId, entityItem, interfaceItem, request);
				} else {
					String instanceId = childId(id, BEGIN_INSTANCE + name + END_INSTANCE + StringUtils.defaultString(c.elementText("ID")));
					pc = creator.createInstanceComponent(name, this, sub, c, instanceId, parentItem(true, c), parentItem(false, c), bean(true, c),
							bean(false, c), request);
				}
				ret.append(StringUtils.defaultString(pc.getContent()));
			}
		} catch (PageComposerException e) {
			throw e;
		} catch (ComponentCreatorException e) {
			throw new PageComposerException("[PAGE COMPOSER] " + name + ": " + e.getMessage(), e);
		}
		return ret.toString();
	}

	/* id del livello sotto id: "nome" al primo livello, altrimenti "id.nome" */
	private static String childId(String id, String name) {
		if (id.length() == 0) {
			return name;
		}
		return id + "." + name;
	}

	/* item del bean (entita' o interfaccia) per lo slot name dell'istanza; null se il bean non si legge */
	private static Element item(boolean entity, Element instance, String name) {
		try {
			if (entity) {
				return BeanCache.getInstance().getEntityItem(instance, name);
			}
			return BeanCache.getInstance().getInterfaceItem(instance, name);
		} catch (DocumentException e) {
			return missing(instance.getName(), e);
		}
	}

	/* item della relazione che contiene l'istanza (o l'item di default al primo livello) */
	private static Element parentItem(boolean entity, Element instance) {
		try {
			if (entity) {
				return BeanCache.getInstance().getEntityParentItem(instance);
			}
			return BeanCache.getInstance().getInterfaceParentItem(instance);
		} catch (DocumentException e) {
			return missing(instance.getName(), e);
		}
	}

	/* bean dell'istanza che contiene la relazione (o quello di default al primo livello) */
	private static Element bean(boolean entity, Element instance) {
		try {
			if (entity) {
				return BeanCache.getInstance().getEntityBean(instance);
			}
			return BeanCache.getInstance().getInterfaceBean(instance);
		} catch (DocumentException e) {
			return missing(instance.getName(), e);
		}
	}

	/* un bean che manca non ferma la composizione: il componente riceve null */
	private static Element missing(String name, DocumentException e) {
		LogService.getInstance().debug("[PAGE COMPOSER] bean di " + name + " non letto: " + e.getMessage());
		return null;
	}
}
