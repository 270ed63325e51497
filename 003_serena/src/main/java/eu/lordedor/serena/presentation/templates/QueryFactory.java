package eu.lordedor.serena.presentation.templates;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Costruisce la query x-serena "get" che chiede i dati usati da un template:
 * una classe dati (operation="select" target="?") per ogni sotto-entita' di primo livello,
 * l'ID e un elemento per ogni @tag_slot@, uno slot per ogni sotto-entita' annidata.
 */
public class QueryFactory {

	private static final Pattern TAG = Pattern.compile("@tag_([^@\\s]+)@");

	public static Document createQueryGet(DefaultTemplate t) {
		return createQueryGet(t, null, -1);
	}

	/** Con id non vuoto, ogni classe di primo livello riceve condition/ID. */
	public static Document createQueryGet(DefaultTemplate t, String id) {
		return createQueryGet(t, id, -1);
	}

	/** La condizione (elemento condition) va nella prima classe dati. */
	public static Document createQueryGet(DefaultTemplate t, Element condition) {
		Document q = createQueryGet(t, null, -1);
		Element first = XSerenaLibrary.selectFirstDataClass(q);
		if (first != null && condition != null) {
			Element c = (Element) condition.clone();
			c.setName("condition");
			first.add(c);
		}
		return q;
	}

	/** maxSteps: livelli di elementi (istanza o slot) da svolgere, anche nelle ricorsioni; -1 = senza ricorsioni. */
	public static Document createQueryGet(DefaultTemplate t, String id, int maxSteps) {
		Document q = XSerenaLibrary.createXSerenaDocument("request");
		XSerenaLibrary.addService(q, "get");
		Element service = XSerenaLibrary.selectServiceElement(q);
		List<DefaultTemplate> open = new ArrayList<DefaultTemplate>();
		open.add(t);
		for (DefaultTemplate sub : distinct(t)) {
			Element cls = addInstance(service, sub, maxSteps, 1, open);
			if (id != null && id.length() > 0 && cls != null)
				XSerenaLibrary.addCondition(cls, XmlLibrary.createCDataElement("ID", id));
		}
		return q;
	}

	/** Un documento per ciascuna classe dati di primo livello. */
	public static List<Document> splitComplexQuery(Document d) {
		List<Document> ret = new ArrayList<Document>();
		for (Element cls : XSerenaLibrary.selectDataClasses(d)) {
			Document q = XSerenaLibrary.createXSerenaDocument("request");
			XSerenaLibrary.addService(q, XSerenaLibrary.retrieveServiceName(d));
			XSerenaLibrary.selectServiceElement(q).add((Element) cls.clone());
			ret.add(q);
		}
		return ret;
	}

	/* sotto-entita' di t, una per nome di elemento */
	private static List<DefaultTemplate> distinct(DefaultTemplate t) {
		List<DefaultTemplate> ret = new ArrayList<DefaultTemplate>();
		List<String> names = new ArrayList<String>();
		for (DefaultTemplate s : t.getSubentities().values())
			if (!names.contains(s.getElementName())) {
				names.add(s.getElementName());
				ret.add(s);
			}
		return ret;
	}

	/* senza limite di passi si ferma la ricorsione (sotto-entita' gia' aperta), altrimenti la profondita' */
	private static boolean allowed(DefaultTemplate sub, int maxSteps, int depth, List<DefaultTemplate> open) {
		if (maxSteps < 0) {
			return !open.contains(sub);
		}
		return depth <= maxSteps;
	}

	/* classe dati della sotto-entita' sotto parent, con i suoi slot; null se non ammessa. Uno slot
	 * con sotto-entita' resta solo se almeno una classe destinazione e' stata aggiunta */
	private static Element addInstance(Element parent, DefaultTemplate sub, int maxSteps, int depth, List<DefaultTemplate> open) {
		if (!allowed(sub, maxSteps, depth, open))
			return null;
		Element cls = parent.addElement(sub.getElementName());
		XSerenaLibrary.addOperationSelect(cls);
		XSerenaLibrary.addTarget(cls, "?");
		cls.addElement("ID");
		open.add(sub);
		for (DefaultTemplate slot : distinct(sub))
			if (cls.element(slot.getElementName()) == null) {
				Element s = cls.addElement(slot.getElementName());
				boolean filled = slot.getSubentities().isEmpty();
				for (DefaultTemplate target : distinct(slot))
					filled |= addInstance(s, target, maxSteps, depth + 2, open) != null;
				if (!filled)
					cls.remove(s);
			}
		addGround(cls, sub);
		open.remove(open.size() - 1);
		return cls;
	}

	/* un elemento vuoto per ogni @tag_x@ che non e' una sotto-entita' */
	private static void addGround(Element e, DefaultTemplate t) {
		Map<String, DefaultTemplate> subs = t.getSubentities();
		Matcher m = TAG.matcher(t.getContenuto());
		while (m.find()) {
			String n = m.group(1);
			if (!subs.containsKey(n) && e.element(n) == null && !n.equals("condition"))
				e.addElement(n);
		}
	}
}
