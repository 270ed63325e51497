/*
 * Checked exception carrying only a message; MetaEnvironment throws it when loading fails.
 */
package eu.lordedor.serena.application.metaEnvironments;

public class MetaEnvironmentException extends Exception{
	private static final long serialVersionUID = -8849565298610509156L;

	public MetaEnvironmentException(String message) {
		super(message);
	}
}
