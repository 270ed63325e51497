/*
 * Static helpers shared by nodes: they build Serena response documents through XSerenaLibrary,
 * gather the root elements of the XML files in a folder under one new element, read request fields
 * by XPath, and map a node URI to a file name. DefaultNode uses createErrorReply to answer
 * requests that fail, and no state is kept between calls.
 */
package eu.lordedor.serena.nodes;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Contains reusable nodes functions
 * 
 * 
 * 
 */
public class NodeLibrary {

	/*
	 * --------------------------------------- Get empty response
	 * ---------------------------------------
	 */
	public static Document createXSerenaResponseDocument() {
		return XSerenaLibrary.createXSerenaDocument("response");
	}

	/*
	 * ----------------------------------- Create bean info element
	 * -----------------------------------
	 */
	public static Element createBeansInfoElement(String tagName,
			File containerFolder) {

		Element ret = DocumentHelper.createElement(tagName);
		File xmlFiles[] = containerFolder.listFiles();
		// listFiles gives null when the folder is not a directory or cannot be read, so an empty
		// element is returned.
		if (xmlFiles != null) {
			SAXReader reader = new SAXReader();
			for (File xmlFile : xmlFiles) {
				try {
					// A file that fails to parse is skipped, so the result holds only the readable
					// files, in listing order.
					Element beanElement = reader.read(xmlFile)
							.getRootElement();
					ret.add(beanElement);
				} catch (DocumentException ex) {
					// Non fare niente
				}
			}
		}
		return ret;
	}

	/*
	 * ----------------------------------- Create error reply response
	 * -----------------------------------
	 */
	public static Document createErrorReply(String message) {
		Document ret = createXSerenaResponseDocument();
		ret = XSerenaLibrary.setResult(ret, "0");
		ret = XSerenaLibrary.addError(ret, "", message);
		return ret;
	}

	/*
	 * ----------------------------------- Retrieve RVS name
	 * -----------------------------------
	 */
	public static String retrieveRvsName(Document request) {
		final String XPATH_RVS_NAME = "/serena/source/Rvs/name";
		return XmlLibrary.selectElementText(XPATH_RVS_NAME, request);
	}

	/*
	 * ----------------------------------- Retrieve profile name
	 * -----------------------------------
	 */
	public static String retrieveProfileName(Element requestElement) {
		final String XPATH_PROFILE_NAME = "/serena/profile";
		// The path is absolute, so it is evaluated against the whole document that holds the
		// element, not below the element itself.
		return XmlLibrary.selectElementText(XPATH_PROFILE_NAME,
				requestElement.getDocument());
	}

	/*
	 * ----------------------------------------------------- Helper functions
	 * -----------------------------------------------------
	 */
	/**
	 * Converte l'uri di un nodo in un nome per il filesystem, sostituendo tutti
	 * i caratteri vietati con altri equivalenti
	 * 
	 * 
	 */

	public static String convertNodeUri2FileSystemNodeName(String nodeUri) {
		String ret = nodeUri.replace("/", "__");
		ret = ret.replace(":", "--");

		return ret;
	}
}
