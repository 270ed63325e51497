/*
 * Wraps an exception raised during a bridge conversion as one checked type.
 */
package eu.lordedor.serena.ontologyBridge;

public class OntologyBridgeException extends Exception {

	private static final long serialVersionUID = 5291032963508235356L;

	public OntologyBridgeException(Exception e) {
		super(e);
	}

}
