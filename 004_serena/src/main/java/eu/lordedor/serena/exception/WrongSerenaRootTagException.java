package eu.lordedor.serena.exception;

import org.dom4j.DocumentException;

/**
 * Also a dom4j DocumentException, so it carries no Serena error code.
 */
public class WrongSerenaRootTagException extends DocumentException {

	private static final long serialVersionUID = 1L;
	
	/*nel caso in cui la stringa XML non contenga il tag <Serena> iniziale*/

}
