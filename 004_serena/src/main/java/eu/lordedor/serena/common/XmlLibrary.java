package eu.lordedor.serena.common;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Funzioni di utilita' per la manipolazione dei documenti XML (dom4j)
 */
public class XmlLibrary {

	private XmlLibrary() {
	}

	/**
	 * Crea un elemento il cui contenuto e' un unico nodo CDATA (null vale "")
	 */
	public static Element createCDataElement(String name, String text) {
		Element ret = DocumentHelper.createElement(name);
		setCDATA(ret, text);
		return ret;
	}

	/**
	 * Sostituisce il contenuto dell'elemento con un unico nodo CDATA (null vale "")
	 */
	public static void setCDATA(Element e, String text) {
		e.clearContent();
		if (text == null) {
			e.addCDATA("");
		} else {
			e.addCDATA(text);
		}
	}

	/**
	 * Testo del primo nodo che soddisfa l'xpath, null se non esiste
	 */
	public static String selectElementText(String xpath, Document d) {
		Node n = d.selectSingleNode(xpath);
		if (n == null) {
			return null;
		}
		return n.getText();
	}

	public static Element selectElement(String xpath, Document d) {
		return (Element) d.selectSingleNode(xpath);
	}

	@SuppressWarnings("unchecked")
	public static List<Element> selectElements(String xpath, Document d) {
		return (List) d.selectNodes(xpath);
	}

	public static Attribute selectAttribute(String xpath, Document d) {
		return (Attribute) d.selectSingleNode(xpath);
	}

	/**
	 * Rimuove dal padre tutti i figli con il nome dato
	 */
	public static void removeElement(Element parent, String childName) {
		for (Element child : parent.elements(childName))
			parent.remove(child);
	}

	/**
	 * Antenato piu' alto dell'elemento (l'elemento stesso se non ha padre)
	 */
	public static Element getRootElement(Element e) {
		while (e.getParent() != null)
			e = e.getParent();
		return e;
	}

	public static Element removeAllChildren(Element e) {
		e.clearContent();
		return e;
	}
}
