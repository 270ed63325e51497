/*
 * Abstract base for creators of object components: both constructors forward unchanged to
 * ComponentCreator, and getDefaultModuleName always reports "object", the same default that
 * ObjectComponent uses.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.presentation.components.ComponentCreator;

/**
 * SuperCreator per tutti i componenti di tipo oggetto
 *
 */
public abstract class ObjectComponentCreator extends ComponentCreator
{
	/** serial id */
	private static final long serialVersionUID = 1958460006424440238L;

	/** Nome di default */
	private static final String DEFAULT_MODULE_NAME = "object";
	
	public ObjectComponentCreator(String module, String method)
	{
		super(module, method);
	}
	
	public ObjectComponentCreator(String defaultModuleName, String moduleName, String methodName, String className)
	{
		super(defaultModuleName, moduleName, methodName, className);
	}
	
	public String getDefaultModuleName()
	{
		return ObjectComponentCreator.DEFAULT_MODULE_NAME;
	}
}
