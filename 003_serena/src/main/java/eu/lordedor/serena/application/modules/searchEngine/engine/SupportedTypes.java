package eu.lordedor.serena.application.modules.searchEngine.engine;

/**
 * Tipi di file supportati dal modulo di Ricerca. 
 * <br> Da appendere all'interno della lista anche altri tipi di file che si vogliono supportare.
 *
 */
public enum SupportedTypes {
	/**
	 * Each new constant needs a case in getFileExtensions, or its default throws. ContentFactory
	 * iterates all values, so that would break every lookup. The constant also needs a case in
	 * ContentFactory's switch.
	 */
	TEXT_PLAIN, TEXT_HTML;
	
	private static final String[] TEXT_PLAIN_EXTENSIONS = {"txt"};
	private static final String[] TEXT_HTML_EXTENSIONS = {"htm", "html"};
	
	public String[] getFileExtensions() {
		switch(this) {
		case TEXT_PLAIN:
			return TEXT_PLAIN_EXTENSIONS;
		case TEXT_HTML:
			return TEXT_HTML_EXTENSIONS;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	public boolean contains(String fileExtensionToSearch) {
		boolean ret = false;
		
		for(String fileExtension: getFileExtensions()) {
			// Exact, case-sensitive comparison; a null argument matches nothing.
			if(fileExtension.equals(fileExtensionToSearch)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
}
