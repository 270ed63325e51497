package eu.lordedor.serena.exception;

import org.dom4j.DocumentException;

/**
 * Checked dom4j DocumentException, separate from SerenaException and its error codes.
 */
public class NoXmlException extends DocumentException {

	private static final long serialVersionUID = 2169963553246562100L;
	
	/*nel caso in cui la stringa XML non contenga il tag <Serena>*/

}
