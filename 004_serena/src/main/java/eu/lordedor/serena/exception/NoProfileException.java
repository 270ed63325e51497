package eu.lordedor.serena.exception;

import org.dom4j.DocumentException;

/**
 * Extends dom4j DocumentException, so it sits outside the SerenaException hierarchy.
 */
public class NoProfileException extends DocumentException{

	private static final long serialVersionUID = -3284033988944090014L;
	
	/*nel caso in cui il profilo nella richiesta di login non ci sia o non sia valido*/

}
