/*
 * Declares two dom4j Document conversions, one per direction, which subclasses implement and which
 * may throw OntologyBridgeException.
 */
package eu.lordedor.serena.ontologyBridge;

import org.dom4j.Document;

public abstract class OntologyBridge {

	public abstract Document convertFromOut(Document docToConvert)
			throws OntologyBridgeException;

	public abstract Document convertToOut(Document docToConvert)
			throws OntologyBridgeException;

}
