package eu.lordedor.concept_manager;

import eu.lordedor.serena.csp_server.Serena_CSP_Server;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Server for concepts. This is a subclass of the Serena Server class.
 */

public class ConceptServer extends Serena_CSP_Server {
	/**
	 * Sends a fixed select request for concept ID 0 through serverReceivedMessageXML.
	 */
	protected void doFakeRequest() {
		// a fake select request for the concept with ID 0, from an empty sender
		String requestText = "<serena action=\"request\">"
			+"<service name=\"get\">"
			+  "<Concept operation=\"select\">"
			+    "<condition><ID>0</ID></condition>"
			+  "</Concept>"
			+"</service>"
			+"</serena>";
		try {
			serverReceivedMessageXML("", 0, DocumentHelper.parseText(requestText));
		} catch (DocumentException e) {
			// Reached only if the constant text is not well-formed XML; the error is printed, not
			// rethrown.
			e.printStackTrace();
		}		
	}

	public static void main(String[] args) {
		new ConceptServer();
	}
}
