package eu.lordedor.serena.presentation.functions;

import eu.lordedor.serena.exception.SerenaException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Funzione di template: la chiamata @NOME(k1=v1,k2=v2)@ e' sostituita dal risultato di doMethod.
 */
public abstract class DefaultFunction {

	/** Nome usato nei template, es. FUN_CUT. */
	protected abstract String getFunctionName();

	public abstract String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException;

	/** Inizio della chiamata nei template: "@" e il nome. */
	protected String getPrefix() {
		return "@" + getFunctionName();
	}

	/** Valore del parametro, o defaultValue se assente. */
	protected String retrieveParam(Map<String, String> params, String name, String defaultValue) {
		String ret = null;
		if (params != null) {
			ret = params.get(name);
		}
		if (ret == null) {
			return defaultValue;
		}
		return ret;
	}
}
