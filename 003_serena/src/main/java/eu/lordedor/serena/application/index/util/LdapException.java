/*
 * Wraps an LDAP failure message as a SERENA exception, always passing the same fixed error code to
 * the parent constructor.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.exception.SerenaException;

/**
 * DS exception. Standard SERENA exception
 *
 */
public class LdapException extends SerenaException {

	private static final long serialVersionUID = 425965997935130210L;
	private static final String ERROR_CODE = "";

	public LdapException(String msg) {

		super(msg, ERROR_CODE);
	}

}
