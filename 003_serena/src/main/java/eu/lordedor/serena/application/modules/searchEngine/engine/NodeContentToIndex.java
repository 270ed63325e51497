package eu.lordedor.serena.application.modules.searchEngine.engine;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Un nodo e' costituito dal body e da altri documenti.
 *
 */
public class NodeContentToIndex extends HtmlContentToIndex {

	/**
	 * @param id Identificativo del nodo di multimediale
	 * @param url URL del nodo di multimediale
	 * @param type Tipo del nodo di multimediale
	 * @param subject Soggetto del nodo di multimediale
	 * @param body Corpo del nodo di multimediale
	 * @param attachments Elenco di file graficamente legati al nodo.
	 * @throws IOException Nel caso in cui uno dei file specificati non esista.
	 */
	public NodeContentToIndex(String id, String url, String type, String subject, String body, List<File> attachments) throws IOException {
		// createBody is static because it runs before the superclass constructor, where instance
		// methods cannot be called.
		super(id, url, type, subject,  createBody(id, url, type, subject, body, attachments));
		
		addAllFields(id, url, type);
	}
	
	private static String createBody(String id, String url, String type, String subject, String body, List<File> attachments) throws IOException {
		// Example: body "b" with attachments x.txt (containing "t") and y.pdf gives "b\n\nt\n\n";
		// y.pdf is skipped as unsupported. getBody then parses the whole result as HTML again.
		String ret = body + "\n\n";
		ContentToIndex content;
		
		for(File attachment: attachments) {
			content = ContentFactory.createContentToIndex(id, url, type, subject, attachment);
			if(!(content instanceof EmptyContentToIndex)) {
				ret += content.getBody() + "\n\n";
			}
		}
		
		return ret;
	}
}
