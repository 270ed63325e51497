package eu.lordedor.serena.application.core.modules;

/**
 * Eccezioni relative ad un modulo template.
 */

public class ModuleException extends Exception
{

	/** identificativo per la serializzazione dell'eccezione */
	private static final long	serialVersionUID	= -1097408651475770078L;

	/**
	 * Costruttore.
	 */
	public ModuleException()
	{

		super();
	}

	/**
	 * Costruttore.
	 * 
	 * @param message
	 *            Messaggio d'errore.
	 */
	public ModuleException(String message)
	{

		// Message only; there is no constructor that takes a cause.
		super(message);
	}
}
