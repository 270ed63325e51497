/*
 * Placeholder that ContentFactory returns for unsupported extensions; it never calls addAllFields,
 * so its Lucene document has no fields.
 */
package eu.lordedor.serena.application.modules.searchEngine.engine;

/**
 * Il contenuto e' vuoto.
 *
 */
public class EmptyContentToIndex extends ContentToIndex {

	@Override
	protected String getBody() {
		return "";
	}

	@Override
	protected String getSubject() {
		return "";
	}

}
