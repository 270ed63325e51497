/*
 * Returns the given document itself in both directions, so this bridge performs no conversion at
 * all.
 */
package eu.lordedor.serena.ontologyBridge;

import org.dom4j.Document;

public class IdentityOntologyBridge extends OntologyBridge {

	public Document convertFromOut(Document docToConvert)
			throws OntologyBridgeException {
		return docToConvert;
	}

	public Document convertToOut(Document docToConvert)
			throws OntologyBridgeException {
		return docToConvert;
	}
}
