package eu.lordedor.serena.exception;

import org.dom4j.DocumentException;

/**
 * A dom4j DocumentException; catching DocumentException also catches this one.
 */
public class NoServiceException extends DocumentException {

	private static final long serialVersionUID = 7950198294985194281L;

	/*nel caso in cui il servizio nella richiesta di login non ci sia o non sia valido*/
}
