package eu.lordedor.serena.presentation.components;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.dom4j.Element;

/**
 * Funzioni di servizio dei componenti: parametri degli item dei bean e skeleton
 * in realpath/Template/components/&lt;modulo&gt;/&lt;metodo&gt;/&lt;nome&gt;.htm.
 */
public class ComponentLibrary {

	public static final String COMPONENTS_DIR = "components";

	/** Testo del parametro dell'item (figlio diretto o sotto xml/), null se assente. */
	public static String getStringParam(String name, Element item) {
		if (item == null)
			return null;
		Element e = item.element(name);
		if (e == null && item.element("xml") != null)
			e = item.element("xml").element(name);
		if (e == null) {
			return null;
		}
		return e.getText();
	}

	/** Vero se il parametro vale "1" o "true". */
	public static boolean getBooleanParam(String name, Element item) {
		String v = getStringParam(name, item);
		return v != null && (v.trim().equals("1") || v.trim().equalsIgnoreCase("true"));
	}

	/** -1 se il parametro manca o non e' un numero. */
	public static int getIntParam(String name, Element item) {
		String v = getStringParam(name, item);
		if (v == null) {
			return -1;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Parametro sotto xml/ dell'item. */
	public static String getStringXSerenaParam(String name, Element item) {
		if (item == null) {
			return null;
		}
		return getStringParam(name, item.element("xml"));
	}

	/** Classe che possiede l'item: xml/class della radice del bean. */
	public static String getXSerenaParamClass(Element item) {
		if (item == null)
			return null;
		// un item staccato dal documento del bean non ha classe
		if (item.getDocument() == null) {
			return null;
		}
		Element root = item.getDocument().getRootElement();
		if (root == null) {
			return null;
		}
		return getStringXSerenaParam("class", root);
	}

	/** Attributo del figlio name dell'item, null se assente. */
	public static String getAttributeValue(String name, Element item, String attribute) {
		if (item == null) {
			return null;
		}
		Element e = item.element(name);
		if (e == null) {
			return null;
		}
		return e.attributeValue(attribute);
	}

	/** components/&lt;modulo&gt;/&lt;metodo&gt; se esiste, altrimenti components/&lt;default&gt;/&lt;metodo&gt;. */
	public static String createComponentsPath(String defaultModuleName, String moduleName, String methodName) {
		String own = path(COMPONENTS_DIR, moduleName, methodName);
		if (moduleName != null && moduleName.length() > 0 && dir(own).isDirectory())
			return own;
		return path(COMPONENTS_DIR, defaultModuleName, methodName);
	}

	/** Testo dello skeleton, "" se manca. */
	public static String getComponentSkeleton(String componentsPath, String componentName) {
		File f = new File(dir(componentsPath), componentName + ".htm");
		if (!f.isFile()) {
			return "";
		}
		try {
			return new String(Files.readAllBytes(f.toPath()), ConstantsBaseLibrary.ENCODING);
		} catch (IOException e) {
			return "";
		}
	}

	/** File dello skeleton: prima per classe, poi per metodo, nel modulo e poi nel modulo di default. */
	public static File retrieveComponentFile(String defaultModuleName, String moduleName, String methodName, String className, String componentName) throws TemplateException {
		String[] paths = { path(COMPONENTS_DIR, moduleName, methodName, className), path(COMPONENTS_DIR, moduleName, methodName),
				path(COMPONENTS_DIR, defaultModuleName, methodName, className), path(COMPONENTS_DIR, defaultModuleName, methodName) };
		for (String p : paths) {
			File f = new File(dir(p), componentName + ".htm");
			if (f.isFile())
				return f;
		}
		throw new TemplateException("[COMPONENT LIBRARY] componente " + componentName + " non trovato per " + moduleName + "/" + methodName);
	}

	/* directory dei componenti sotto i template */
	static File dir(String componentsPath) {
		return new File(ConstantsBaseLibrary.realpath + ConstantsBaseLibrary.TEMPLATE_DIR + "/" + componentsPath);
	}

	/* parti non vuote unite da "/" */
	private static String path(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p != null && p.length() > 0) {
				if (sb.length() > 0) {
					sb.append("/");
				}
				sb.append(p);
			}
		}
		return sb.toString();
	}

	/** Testo reso sicuro per il markup: & < > " ' diventano entita'. */
	public static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
