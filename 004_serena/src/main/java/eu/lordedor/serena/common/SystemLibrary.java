package eu.lordedor.serena.common;

import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

public final class SystemLibrary {

	/**
	 * Converts Windows and properties placeholders in strings with env values
	 * @param dirtyString
	 * @return
	 */
	public static String convertEnvironmentVars(String dirtyString) {
		
		String ret = null;
		StringBuffer buf = new StringBuffer();
		
		// Replaced first because it is not a system property and would otherwise survive the
		// property pass unchanged.
		dirtyString = dirtyString.replace("${user.documents}", getMyDocumentsFolder() + "");		
		Pattern envPattern = Pattern.compile("%(.*?)%");
		Matcher envMatcher = envPattern.matcher(dirtyString);
		
		while (envMatcher.find()) {
			
			try {
			
				String varName = envMatcher.group();
				varName = varName.substring(1, varName.length() - 1);
				// An unset variable gives null, and the caught NullPointerException leaves the
				// placeholder in the output as written.
				String varValue = System.getenv(varName);				
				// appendReplacement treats backslashes and dollar signs as special, so they are escaped
				// to come out literally; C:\x stays C:\x.
				varValue = varValue.replace("\\", "\\\\");
				varValue = varValue.replace("$", "\\$");
				
				envMatcher.appendReplacement(buf, varValue);
				
			} catch (NullPointerException ex) { }
		}
		
		envMatcher.appendTail(buf);
		ret = buf.toString();
		
		buf = new StringBuffer();
		// Second pass: ${name} is replaced with the system property, under the same rules as
		// above.
		Pattern propertyPattern = Pattern.compile("\\$\\{(.*?)\\}");
		Matcher propertyMatcher = propertyPattern.matcher(ret);
		
		while (propertyMatcher.find()) {
			
			try {
			
				String varName = propertyMatcher.group();
				varName = varName.substring(2, varName.length() - 1);
				String varValue = System.getProperty(varName);
				varValue = varValue.replace("\\", "\\\\");
				varValue = varValue.replace("$", "\\$");
				
				propertyMatcher.appendReplacement(buf, varValue);
				
			} catch (NullPointerException ex) { }
		}	
		
		propertyMatcher.appendTail(buf);
		ret = buf.toString();
		
		LogService.getInstance().debug("convertEnvironmentVars alla fine: " + ret);
		
		return ret;
	}
	
	/**
	 * Return the My Documents folder, both on a windows OS as well as on others
	 * @return
	 */
	public static File getMyDocumentsFolder() {
		
		File ret = null;
		
		FileSystemView fileSystemView = FileSystemView.getFileSystemView();
		// The platform file chooser's default directory, which on Windows is the documents folder.
		ret = fileSystemView.getDefaultDirectory();
		
		LogService.getInstance().debug("[SYSTEM LIBRARY] Cartella documenti: " + ret);
		
		return ret;
	}
	
	/**
	 * Runs the GC and prints content of memory before and after that
	 */
	public static void runGarbageCollector() {
		
		Runtime runtime = Runtime.getRuntime();
		long freeMem = 0L;
		
		freeMem = runtime.freeMemory();
		
		LogService.getInstance().debug("[SYSTEM LIBRARY] Memoria libera prima di chiamare il GC: " + freeMem + " bytes");
		
		// gc() is only a request, so the two figures may be equal.
		runtime.gc();
				
		freeMem = runtime.freeMemory();
		
		LogService.getInstance().debug("[SYSTEM LIBRARY] Memoria libera dopo aver chiamato il GC: " + freeMem + " bytes");
		
	}
	
}
