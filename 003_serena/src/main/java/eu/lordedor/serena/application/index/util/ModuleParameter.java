package eu.lordedor.serena.application.index.util;

/**
 * Transport object holding name, value and relational symbol of a single query condition
 */
public class ModuleParameter {

	/**
	 * Filled directly by callers; parSymbol holds the operator that separated the name from the
	 * value.
	 */
	public String parName;
	public String parValue;
	public String parSymbol;
}
