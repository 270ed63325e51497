/*
 * Module named "import" whose setUpMethods registers the Excel import as its only method, sharing
 * the module's default parameters.
 */
package eu.lordedor.serena.application.modules.fileimport;

import eu.lordedor.serena.application.core.modules.DefaultModule;

public class FileImportModule extends DefaultModule{
	
	public static final String DEFAULT_MODULE_NAME="import";

	public FileImportModule(){
		super();
	}
	
	public String getDefaultName(){
		return DEFAULT_MODULE_NAME;
	}
	
	protected void setUpMethods(){
		addMethod(new ExcelImportMethod(this,getDefaultParameters()));
	}
}
