package eu.lordedor.serena.presentation.templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template: testo con segnaposto @TAG@ e sotto-entita' (sub-template) con nome.
 *
 * Nel sorgente una sotto-entita' e' racchiusa fra @SUBENTITY_BEGIN_X@ e @SUBENTITY_END_X@
 * (X = nome dell'elemento dati); nel testo analizzato resta il segnaposto @tag_X_id_n@,
 * con n progressivo per nome allo stesso livello. @SUBENTITY_RECURSION_X@ dentro una
 * sotto-entita' X rimanda alla X che la contiene (strutture ricorsive, es. menu).
 */
public class DefaultTemplate implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG_PREFIX = "@tag_";
	public static final String ID_SEPARATOR = "_id_";
	static final String BEGIN = "@SUBENTITY_BEGIN_";
	static final String END = "@SUBENTITY_END_";
	static final String RECURSION = "@SUBENTITY_RECURSION_";
	private static final Pattern MARKER = Pattern.compile("@SUBENTITY_(BEGIN|END|RECURSION)_([^@\\s]+)@");

	private String name = "";
	private String elementName = "";
	private String contenuto = "";
	/* chiave "X_id_n" -> sotto-entita' (puo' essere un antenato, in caso di ricorsione) */
	private Map<String, DefaultTemplate> subentities = new LinkedHashMap<String, DefaultTemplate>();

	protected DefaultTemplate() {
	}

	/** Analizza source (null vale ""); il nome serve ai messaggi d'errore. */
	public DefaultTemplate(String name, String source, boolean parse) throws TemplateException {
		this.name = name;
		String sorgente = source;
		if (sorgente == null) {
			sorgente = "";
		}
		parse(this, sorgente, 0, null, new ArrayList<DefaultTemplate>());
	}

	/** Analizza source da pos fino al marcatore di fine di endName (null = fine testo); ritorna la posizione dopo il marcatore. */
	private static int parse(DefaultTemplate t, String source, int pos, String endName, List<DefaultTemplate> ancestors) throws TemplateException {
		StringBuilder text = new StringBuilder();
		Map<String, Integer> counters = new HashMap<String, Integer>();
		Matcher m = MARKER.matcher(source);
		ancestors.add(t);
		while (m.find(pos)) {
			text.append(source, pos, m.start());
			String kind = m.group(1);
			String el = m.group(2);
			pos = m.end();
			if (kind.equals("END")) {
				if (!el.equals(endName))
					throw new TemplateException("[TEMPLATE] " + END + el + "@ inatteso in " + t.name);
				t.contenuto = text.toString();
				ancestors.remove(ancestors.size() - 1);
				return pos;
			}
			DefaultTemplate sub = null;
			if (kind.equals("BEGIN")) {
				sub = new DefaultTemplate();
				sub.name = t.name;
				sub.elementName = el;
				pos = parse(sub, source, pos, el, ancestors);
			} else {
				// ricorsione: la sotto-entita' aperta piu' vicina con lo stesso nome
				for (int i = ancestors.size() - 1; i >= 0 && sub == null; i--) {
					if (el.equals(ancestors.get(i).elementName)) {
						sub = ancestors.get(i);
					}
				}
				if (sub == null)
					throw new TemplateException("[TEMPLATE] " + RECURSION + el + "@ fuori da una sotto-entita' " + el + " in " + t.name);
			}
			Integer n = 0;
			if (counters.containsKey(el)) {
				n = counters.get(el);
			}
			counters.put(el, n + 1);
			String key = el + ID_SEPARATOR + n;
			t.subentities.put(key, sub);
			text.append(TAG_PREFIX).append(key).append('@');
		}
		if (endName != null)
			throw new TemplateException("[TEMPLATE] manca " + END + endName + "@ in " + t.name);
		text.append(source.substring(pos));
		t.contenuto = text.toString();
		ancestors.remove(ancestors.size() - 1);
		return source.length();
	}

	/** Nome dell'elemento dati della sotto-entita' ("" per un template radice). */
	public String getElementName() {
		return elementName;
	}

	public String getContenuto() {
		return contenuto;
	}

	public void setContenuto(String c) {
		contenuto = c;
	}

	/** Sotto-entita' in ordine di apparizione, per chiave "X_id_n". */
	public Map<String, DefaultTemplate> getSubentities() {
		return subentities;
	}

	public DefaultTemplate getSubentity(String key) {
		return subentities.get(key);
	}

	/** Prima sotto-entita' per l'elemento dato, a qualunque profondita', senza badare al suffisso _id_n. */
	public DefaultTemplate noIdGetSubentity(String element) {
		return find(element, new IdentityHashMap<DefaultTemplate, Boolean>());
	}

	/* prima le sotto-entita' dirette, poi i loro sotto-alberi; seen evita di ripassare dalle ricorsioni */
	private DefaultTemplate find(String element, IdentityHashMap<DefaultTemplate, Boolean> seen) {
		seen.put(this, true);
		for (DefaultTemplate s : subentities.values()) {
			if (element.equals(s.elementName)) {
				return s;
			}
		}
		for (DefaultTemplate s : subentities.values()) {
			if (!seen.containsKey(s)) {
				DefaultTemplate r = s.find(element, seen);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Sorgente equivalente, rianalizzabile; una sotto-entita' include i propri marcatori. */
	public String asUniversalTemplate() {
		return source(new ArrayList<DefaultTemplate>());
	}

	/* open: sotto-entita' in corso di scrittura; una gia' aperta torna come marcatore di ricorsione */
	private String source(List<DefaultTemplate> open) {
		if (open.contains(this))
			return RECURSION + elementName + "@";
		open.add(this);
		String ret = contenuto;
		for (Map.Entry<String, DefaultTemplate> e : subentities.entrySet())
			ret = ret.replace(TAG_PREFIX + e.getKey() + "@", e.getValue().source(open));
		open.remove(open.size() - 1);
		if (elementName.length() == 0) {
			return ret;
		}
		return BEGIN + elementName + "@" + ret + END + elementName + "@";
	}

	/** Copia indipendente, sotto-entita' comprese (la ricorsione resta ricorsione). */
	public DefaultTemplate clone() {
		return copy(new IdentityHashMap<DefaultTemplate, DefaultTemplate>());
	}

	private DefaultTemplate copy(IdentityHashMap<DefaultTemplate, DefaultTemplate> done) {
		DefaultTemplate c = new DefaultTemplate();
		c.copyFrom(this, done);
		return c;
	}

	/** Copia in questo template nome, testo e sotto-entita' (copiate) di t. */
	protected void copyFrom(DefaultTemplate t, IdentityHashMap<DefaultTemplate, DefaultTemplate> done) {
		done.put(t, this);
		name = t.name;
		elementName = t.elementName;
		contenuto = t.contenuto;
		subentities = new LinkedHashMap<String, DefaultTemplate>();
		for (Map.Entry<String, DefaultTemplate> e : t.subentities.entrySet()) {
			// una sotto-entita' gia' copiata (ricorsione) e' riusata
			DefaultTemplate s = done.get(e.getValue());
			if (s == null) {
				s = e.getValue().copy(done);
			}
			subentities.put(e.getKey(), s);
		}
	}
}
