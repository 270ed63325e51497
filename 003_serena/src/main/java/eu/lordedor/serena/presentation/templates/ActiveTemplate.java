package eu.lordedor.serena.presentation.templates;

import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Template di lavoro: sostituzione di tag @X@ e gestione dei blocchi
 * @BLOCK_BEGIN_X@ ... @BLOCK_END_X@ del proprio testo (non delle sotto-entita').
 */
public class ActiveTemplate extends DefaultTemplate {

	private static final long serialVersionUID = 1L;

	private static final String BLOCK_BEGIN = "@BLOCK_BEGIN_";
	private static final String BLOCK_END = "@BLOCK_END_";
	private static final Pattern ANY_BLOCK = Pattern.compile("@BLOCK_BEGIN_([^@\\s]+)@");
	private static final Pattern POST_PARAMS = Pattern.compile("@POSTPARAM_[^@\\s]*@");

	/** Copia di lavoro di t, sotto-entita' comprese. */
	public ActiveTemplate(DefaultTemplate t) {
		copyFrom(t, new IdentityHashMap<DefaultTemplate, DefaultTemplate>());
	}

	/** Testo grezzo, senza analisi delle sotto-entita'. */
	public ActiveTemplate(String content) {
		setContenuto(StringUtils.defaultString(content));
	}

	public ActiveTemplate(String name, String content, boolean parse) throws TemplateException {
		super(name, content, parse);
	}

	public static ActiveTemplate load(String context, String name) throws TemplateException {
		return new ActiveTemplate(TemplateFactory.getTemplate(context, name));
	}

	/* il tag con le chiocciole: "X" e "@X@" indicano entrambi @X@ */
	private static String tag(String tag) {
		if (tag.startsWith("@") && tag.endsWith("@") && tag.length() > 1) {
			return tag;
		}
		return "@" + tag + "@";
	}

	/** Sostituisce il tag in tutto il testo; value null vale "". */
	public void replaceTag(String tag, String value) {
		setContenuto(getContenuto().replace(tag(tag), StringUtils.defaultString(value)));
	}

	/** Sostituisce il tag solo dentro le occorrenze del blocco; i marcatori restano. */
	public void replaceTagInBlock(String tag, String block, String value) {
		String c = getContenuto();
		String begin = BLOCK_BEGIN + block + "@";
		String end = BLOCK_END + block + "@";
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int b = c.indexOf(begin, from);
		while (b >= 0) {
			int e = c.indexOf(end, b);
			if (e < 0) {
				break;
			}
			sb.append(c, from, b).append(c.substring(b, e).replace(tag(tag), StringUtils.defaultString(value)));
			from = e;
			b = c.indexOf(begin, from);
		}
		setContenuto(sb.append(c.substring(from)).toString());
	}

	/** Tiene il contenuto del blocco e toglie i marcatori. */
	public void publishBlock(String block) {
		setContenuto(getContenuto().replace(BLOCK_BEGIN + block + "@", "").replace(BLOCK_END + block + "@", ""));
	}

	/** Toglie il blocco con il suo contenuto. */
	public void deleteBlock(String block) {
		String c = getContenuto();
		String begin = BLOCK_BEGIN + block + "@";
		String end = BLOCK_END + block + "@";
		int b = c.indexOf(begin);
		while (b >= 0) {
			int e = c.indexOf(end, b);
			if (e < 0) {
				break;
			}
			c = c.substring(0, b) + c.substring(e + end.length());
			b = c.indexOf(begin);
		}
		setContenuto(c);
	}

	/** Toglie tutti i blocchi non pubblicati; i tag restano. */
	public void publish() {
		Matcher m = ANY_BLOCK.matcher(getContenuto());
		while (m.find()) {
			String before = getContenuto();
			deleteBlock(m.group(1));
			// blocco senza marcatore di fine: si toglie il solo marcatore di inizio
			if (before.equals(getContenuto())) {
				setContenuto(before.substring(0, m.start()) + before.substring(m.end()));
			}
			m = ANY_BLOCK.matcher(getContenuto());
		}
	}

	/** Contenuto interno del primo blocco, "" se assente. */
	public String getBlockContent(String block) {
		String c = getContenuto();
		String begin = BLOCK_BEGIN + block + "@";
		int b = c.indexOf(begin);
		if (b < 0) {
			return "";
		}
		int e = c.indexOf(BLOCK_END + block + "@", b);
		if (e < 0) {
			return "";
		}
		return c.substring(b + begin.length(), e);
	}

	/** Inserisce content prima del primo blocco; senza blocco non cambia nulla. */
	public void insertBeforeBlock(String content, String block) {
		String c = getContenuto();
		int b = c.indexOf(BLOCK_BEGIN + block + "@");
		if (b >= 0) {
			setContenuto(c.substring(0, b) + content + c.substring(b));
		}
	}

	/** Toglie i tag @POSTPARAM_x@ rimasti. */
	public void removePostParams() {
		setContenuto(POST_PARAMS.matcher(getContenuto()).replaceAll(""));
	}
}
