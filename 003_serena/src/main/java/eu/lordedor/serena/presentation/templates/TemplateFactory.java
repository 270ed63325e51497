package eu.lordedor.serena.presentation.templates;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Carica i template da realpath/Template/&lt;contesto&gt;/&lt;nome&gt;.htm.
 * Restituisce sempre copie: chi chiama puo' modificarle.
 */
public class TemplateFactory {

	public static final String TEMPLATE_EXTENSION = ".htm";

	private static boolean useCache = false;
	private static boolean useRecursiveCache = false;
	private static Map<String, DefaultTemplate> cache = new HashMap<String, DefaultTemplate>();

	public static DefaultTemplate getTemplate(String context, String name) throws TemplateException {
		return load(context, name, false);
	}

	public static DefaultTemplate getTemplate(String context, String name, boolean recursive) throws TemplateException {
		return load(context, name, recursive);
	}

	public static DefaultTemplate getTemplate(String defaultContext, String context, String name) throws TemplateException {
		return getTemplate(defaultContext, context, name, false);
	}

	/** Prima il contesto del modulo, poi quello di default. */
	public static DefaultTemplate getTemplate(String defaultContext, String context, String name, boolean recursive) throws TemplateException {
		if (context != null && !context.equals(defaultContext) && exists(context, name))
			return load(context, name, recursive);
		return load(defaultContext, name, recursive);
	}

	public static DefaultTemplate getTemplate(String defaultContext, String context, String name, boolean recursive, boolean inverse) throws TemplateException {
		return getTemplate(defaultContext, context, name, recursive);
	}

	/** Come getTemplate con un solo contesto, senza cache. */
	public static DefaultTemplate createTemplate(String context, String name, boolean recursive, boolean inverse) throws TemplateException {
		return new DefaultTemplate(context + "/" + name, read(file(context, name)), true);
	}

	/** "1" o "true" attivano la cache dei template. */
	public static void setUseCache(String v) {
		useCache = isTrue(v);
	}

	/** "1" o "true" attivano la cache anche per i template richiesti come ricorsivi. */
	public static void setUseRecursiveCache(String v) {
		useRecursiveCache = isTrue(v);
	}

	public static synchronized void reset() {
		LogService.getInstance().warn("[TemplateFactory] svuotamento della cache dei template");
		cache = new HashMap<String, DefaultTemplate>();
	}

	private static boolean isTrue(String v) {
		return v != null && (v.trim().equals("1") || v.trim().equalsIgnoreCase("true"));
	}

	static File file(String context, String name) {
		return new File(ConstantsBaseLibrary.realpath + ConstantsBaseLibrary.TEMPLATE_DIR + "/" + context + "/" + name + TEMPLATE_EXTENSION);
	}

	private static boolean exists(String context, String name) {
		return file(context, name).isFile();
	}

	/* template analizzato, dalla cache se attiva per questo tipo di richiesta */
	private static DefaultTemplate load(String context, String name, boolean recursive) throws TemplateException {
		String key = context + "/" + name;
		boolean cached = useCache;
		if (recursive) {
			cached = useRecursiveCache;
		}
		DefaultTemplate t = null;
		if (cached) {
			synchronized (TemplateFactory.class) {
				t = cache.get(key);
			}
		}
		if (t == null) {
			t = new DefaultTemplate(key, read(file(context, name)), true);
			if (cached) {
				synchronized (TemplateFactory.class) {
					cache.put(key, t);
				}
			}
		}
		// il template in cache non va mai dato a chi chiama: si restituisce una copia
		if (cached) {
			return t.clone();
		}
		return t;
	}

	static String read(File f) throws TemplateException {
		try {
			return new String(Files.readAllBytes(f.toPath()), ConstantsBaseLibrary.ENCODING);
		} catch (IOException e) {
			throw new TemplateException("[TemplateFactory] template non trovato: " + f, e);
		}
	}
}
