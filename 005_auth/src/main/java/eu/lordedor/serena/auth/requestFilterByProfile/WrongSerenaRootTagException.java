/*
 * Signals that the permissions file's root element is missing or not serena.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

import org.dom4j.DocumentException;

public class WrongSerenaRootTagException extends DocumentException {
	private static final long serialVersionUID = 1L;
}
