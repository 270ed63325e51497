/*
 * Resolves message keys against a resource bundle loaded once at class initialisation; an unknown
 * key returns the key between exclamation marks, e.g. "!urlLogin!", rather than throwing.
 */
package eu.lordedor.serena.constants;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ConfigCommandMessages {
	private static final String BUNDLE_NAME = "eu.lordedor.serena.constants.configConstantsMessages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME); // $NON-NLS-1$

    private ConfigCommandMessages() {
	}
    
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
}
