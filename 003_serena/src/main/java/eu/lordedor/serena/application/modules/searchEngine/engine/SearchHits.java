package eu.lordedor.serena.application.modules.searchEngine.engine;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;

/**
 * Contiene i dati generati da una ricerca: i dati delle occorrenze
 * dei campi rispondenti e punteggio dell'occorrenza.
 * La lista delle occorrenze e' ordinata per livello di punteggio.
 * 
 * E' necessario chiamare il metodo {@link SearchHits#close()} al termine
 * del suo utilizzo.
 *
 */
public class SearchHits {
	
	/**
	 * These mirror the ContentToIndex field names, so callers can read Document fields through
	 * this class.
	 */
	public static final String URL_FIELD = ContentToIndex.URL_FIELD;
	public static final String TYPE_FIELD = ContentToIndex.TYPE_FIELD;
	public static final String SUBJECT_FIELD = ContentToIndex.SUBJECT_FIELD;
	public static final String BODY_FIELD = ContentToIndex.BODY_FIELD;
	
	/**
	 * Hits loads documents and scores from the searcher on demand. The searcher must stay open
	 * until all doc and score calls are done.
	 */
	public SearchHits(Hits hits, IndexSearcher searcher) {
		setHits(hits);
		setSearcher(searcher);
	}
	
	/**
	 * Procede alla chiusura dell'oggetto.
	 * 
	 * {@link SearchHits#close()} deve essere chiamato al termine di suo utilizzo.
	 * 
	 * @throws SearchEngineException Viene lanciata qualora si verifichi
	 * 	un'eccezione di I/O.
	 */
	public void close() throws SearchEngineException {
		try {
			getSearcher().close();
		} 
		catch (IOException e) {
			throw new SearchEngineException();
		}
	}
	
	/**
	 * Numero di documenti che rispondono alla ricerca.
	 * @return Numero di hits.
	 */
	public int length() {
		return getHits().length();
	}
	
	/**
	 * Documento {@link Document} della ricerca Lucene corrispondente
	 * all'i-esima occorrenza.
	 * 
	 * @param i Indice dell'occorrenza
	 * @return Il documento che corrisponde all'occorrenza.
	 * @throws SearchEngineException Viene lanciata qualora si verifichi
	 * 	un'eccezione di I/O.
	 */
	public Document doc(int i) throws SearchEngineException {
		try {
			// Valid indices run from 0 to length()-1.
			return getHits().doc(i);
		} 
		catch (CorruptIndexException e) {
			throw new SearchEngineException();
		} 
		catch (IOException e) {
			throw new SearchEngineException();
		}
	}
	
	/**
	 * Punteggio percentuale di una occorrenza all'interno dell'insieme
	 * delle occorrenze ritrovate.
	 * @param i Numero dell'occorrenza.
	 * @return Il punteggio moltiplicato per 100 e troncato ad intero.
	 */
	public int scorePercent(int i) throws SearchEngineException {
		// Truncates rather than rounds: a score of 0.876 gives 87.6, returned as 87.
		return new Float(score(i) * 100).intValue();
	}
	
	/**
	 * Punteggio di una occorrenza all'interno dell'insieme
	 * delle occorrenze ritrovate.
	 * @param i Numero dell'occorrenza.
	 * @return Il valore deve essere compreso tra 1 (max) e valori prossimi a 0 (min).
	 */
	public float score(int i) throws SearchEngineException {
		try {
			return getHits().score(i);
		} 
		catch (IOException e) {
			throw new SearchEngineException();
		}
	}

	/*############################
	 * GETTERS & SETTERS 
	 */
	private Hits hits;
	private IndexSearcher searcher;

	private Hits getHits() {
		return hits;
	}
	
	private void setHits(Hits hits) {
		this.hits = hits;
	}
	
	private IndexSearcher getSearcher() {
		return searcher;
	}
	
	private void setSearcher(IndexSearcher searcher) {
		this.searcher = searcher;
	}
}
