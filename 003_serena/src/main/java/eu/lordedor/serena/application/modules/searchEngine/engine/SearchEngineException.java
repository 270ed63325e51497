/*
 * Checked exception that SearchEngine and SearchHits throw for Lucene and I/O failures; it has no
 * constructor taking a message or cause.
 */
package eu.lordedor.serena.application.modules.searchEngine.engine;

public class SearchEngineException extends Exception {
	private static final long serialVersionUID = 458612804971700472L;
}
