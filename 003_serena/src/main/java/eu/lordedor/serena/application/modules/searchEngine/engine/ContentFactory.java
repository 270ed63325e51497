package eu.lordedor.serena.application.modules.searchEngine.engine;

import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;

/**
 * Picks the ContentToIndex subclass from the file name's extension. It never returns null: files
 * of an unsupported type yield an EmptyContentToIndex.
 */
public class ContentFactory {
	/**
	 * Crea l'opportuno oggetto di tipo ContentToIndex a partire dal file
	 * passato come parametro. Il tipo di documento indicizzabile
	 * restituito viene scelto sulla base dell'estensione del file.
	 * 
	 * @param id Identificativo del file al suo interno (ad esempio l'id di un nodo)
	 * @param url URL del file all'interno del repository
	 * @param type Tipo di risorsa della quale il file e' parte
	 * @param file File da convertire in "ContentToIndex"
	 * 
	 * @return Un oggetto contenente il file in formato "ContentToIndex"
	 * 
	 * @throws IOException Se il file non e' presente.
	 */
	public static ContentToIndex createContentToIndex(String id, String url, String type, String subject, File file) throws IOException {
		ContentToIndex ret = null;
		
		/* In base all'estensione del file, viene scelta la classe di ContentToIndex
		 * da creare e quindi l'indicizzatore da utilizzare
		 */
		String fileExtension = retrieveFileExtension(file);
		// This is null when no SupportedTypes constant lists the extension. Matching is exact and
		// case-sensitive, so "page.HTML" is not recognised.
		SupportedTypes fileType = retrieveFileType(fileExtension);

		if(fileType != null) {
			// A new SupportedTypes constant without a case here falls through to the
			// EmptyContentToIndex branch below.
			switch(fileType) {
			case TEXT_PLAIN:
				ret = new TextContentToIndex(id, url, type, subject, file);
				break;
			case TEXT_HTML:
				ret = new HtmlContentToIndex(id, url, type, subject, file);
				break;
			}
		}

		if(ret == null) {
			/* Tipi non supportati dal modulo di Ricerca. */
			LogService.getInstance().warn(new StringBuilder("[CONTENT FACTORY] L'estensione ").append(fileExtension).append(" non e' supportata. ")
										.append("Il file ").append(file).append(" non verra' indicizzato").toString());
			ret = new EmptyContentToIndex();
		}

		return ret;
	}
	
	/**
	 * Returns the first constant whose extensions contain the argument, or null if none does.
	 */
	private static SupportedTypes retrieveFileType(String fileExtension) {
		SupportedTypes ret = null;
		
		/* Nel caso in cui il file sia di un tipo supportato (vuol dire che viene
		 * restituito un valore != null) viene scelta la classe corrispondente,
		 * che si occupera' di tradurre il file nel formato "ContentToIndex".
		 */
		for(SupportedTypes fileType: SupportedTypes.values()) {
			if(fileType.contains(fileExtension)) {
				ret = fileType;
				break;
			}
			
		}
		
		return ret;
	}
	
	private static String retrieveFileExtension(File file) {
		// Without a dot, lastIndexOf gives -1, so the whole name is returned: "README" yields
		// "README". With several dots only the last part counts: "a.tar.gz" yields "gz".
		String ret = file.getName();
		/* Viene selezionata l'estensione del file, ovvero la parte a partire 
		 * dall'ultimo punto.
		 */
		ret = ret.substring(ret.lastIndexOf(".") + 1);
		
		return ret;
	}
}
