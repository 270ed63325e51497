package eu.lordedor.serena.application.modules.searchEngine.engine;

import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Motore di ricerca gestito internamente dall'applicazione. Il contenuto del
 * motore è costituito dall'insieme dei documenti relativi all'applicazione corrente.
 * I documenti possono essere di tipologia differente.
 * Nella fase di inserimento un documento viene trasformato nell'opportuna classe che
 * corrisponde ad un insieme di attributi e della loro tipologia. Successivamente
 * viene inserito all'interno dell'indice.
 * 
 */
public class SearchEngine {
	/**
	 * Creates an index only when the directory is missing. An existing directory is used as it is,
	 * and its contents are not checked.
	 */
	public SearchEngine(File indexDir) throws SearchEngineException {
		/* L'inizializzazione del motore di ricerca viene demandata
		 * all'istanziazione di un writer. Questo se non trova l'indice
		 * provvede a crearlo, se invece lo trova in una directory
		 * non vuota, il writer si riposiziona su di esso.
		 */
		setIndexDir(indexDir);
		createIndexDir(indexDir);
	}
	
	private void createIndexDir(File indexDir) throws SearchEngineException {
		if(!getIndexDir().exists()) {
			IndexWriter writer = null;
			
			try {
				// create=true writes an empty index, so that later writers opened with
				// create=false find one.
				writer = new IndexWriter(this.getIndexDir(), createAnalyzer(), true);
			}
			catch (CorruptIndexException e) {
				throw new SearchEngineException();
			} 
			catch (LockObtainFailedException e) {
				throw new SearchEngineException();
			} 
			catch (IOException e) {
				throw new SearchEngineException();
			}
			finally {
				// Closing releases the index write lock that later writers need.
				try {
					if(writer != null) {
						writer.close();
					}
				} 
				catch (CorruptIndexException e) {
					throw new SearchEngineException();
				} 
				catch (IOException e) {
					throw new SearchEngineException();
				}
			}
		}
	}
	
	/**
	 * Elimina la directory dell'indice dal filesystem, riportando il motore
	 * di ricerca al suo stato iniziale. In seguito, digitando una ricerca, 
	 * non verra' piu' trovato nulla.
	 * 
	 * @return TRUE se la directory viene effettivamente cancellata. FALSE altrimenti, 
	 * ad esempio se qualche file nella directory non puo' essere rimosso.
	 */
	public boolean reset() {
	    // The directory no longer exists afterwards. addContent and delDocument open the index
	    // with create=false, so a new SearchEngine must be built before using them. Returns false
	    // when the directory did not exist.
	    boolean success = deleteDir(this.indexDir);
	    
	    if (success) {
	    	LogService.getInstance().debug(new StringBuilder("[SearchEngine]-reset: successfully deleted populated ")
	    		.append("directory: ").append(this.indexDir.getAbsolutePath()).toString());
	    }
	    else {
	    	LogService.getInstance().debug(new StringBuilder("[SearchEngine]-reset: failed to delete populated ")
	    		.append("directory: ").append(this.indexDir.getAbsolutePath()).toString());
	    }
	    
	    return success;
	}
	
	// Deletes all files and subdirectories under dir.
	// Returns true if all deletions were successful. If a deletion fails, the method stops attempting
	// to delete and returns false.
	private static boolean deleteDir(File dir) {
	    // Children are removed depth-first. Deletion stops at the first failure, which can leave
	    // the directory partly emptied. A plain file is simply deleted.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	/**
	 * Aggiunge un documento all'indice.
	 * 
	 * @param newDocument Documento da aggiungere
	 * @throws SearchEngineException 
	 */
	public void addContent(ContentToIndex newDocument) throws SearchEngineException {
		IndexWriter writer = null;
		
		try {
			// create=false only opens an existing index; it never creates one.
			writer = new IndexWriter(getIndexDir(), createAnalyzer(), false);
			
			writer.addDocument(newDocument.getDocument());
			
			// Optimizing after every addition merges all segments each time, so the cost grows
			// with the size of the index.
			writer.optimize();
			writer.close();
			writer = null;
		} 
		catch (CorruptIndexException e) {
			throw new SearchEngineException();
		} 
		catch (LockObtainFailedException e) {
			throw new SearchEngineException();
		} 
		catch (IOException e) {
			throw new SearchEngineException();
		}
		finally {
			if(writer != null) {
				try {
					writer.close();
				}
				catch (IOException e) {
					// the original error is already being reported
				}
			}
		}
	}

	/**
	 * Elimina un documento dall'indice.
	 * 
	 * @param id ID del documento da eliminare dall'indice
	 * 
	 * @throws SearchEngineException 
	 */
	public void delDocument(String id) throws SearchEngineException {
		IndexModifier modifier = null;
		
		try {
			modifier = new IndexModifier(getIndexDir(), createAnalyzer(), false);
			
			// The id field is UN_TOKENIZED, so only exact id matches are removed. Every document
			// with that id is deleted, and finding no match is not an error.
			modifier.deleteDocuments(new Term(ContentToIndex.ID_FIELD, id));
			
			modifier.optimize();
			modifier.close();
			modifier = null;
		} 
		catch (CorruptIndexException e) {
			throw new SearchEngineException();
		} 
		catch (IOException e) {
			throw new SearchEngineException();
		}
		finally {
			if(modifier != null) {
				try {
					modifier.close();
				}
				catch (IOException e) {
					// the original error is already being reported
				}
			}
		}
	}
	
	/**
	 * Effettua la ricerca dei documenti rispondenti al termine specificato.
	 * 
	 * @param queryString Termine di ricerca
	 * 
	 * @return Un oggetto con i dati dei documenti che corrispondono al
	 * 	criterio di ricerca
	 * 
	 * @throws SearchEngineException
	 */
	public SearchHits search(String queryString) throws SearchEngineException {
		IndexSearcher searcher = null;
		try {
			// Ownership of the searcher passes to the returned SearchHits; the caller must close
			// it.
			searcher = new IndexSearcher(getIndexDir().toString());

			/* La ricerca viene svolta di default sull'insieme dei termini
			 * contenuti nei body dei documenti.
			 */
			QueryParser parser = new QueryParser("body", createAnalyzer());
			/* I campi non vengono trasformati in caratteri minuscoli, altrimenti non si riuscirebbe
			 * ad effettuare una ricerca su campi UN_TOKENIZED come ad esempio l'ID.
			 */
			parser.setLowercaseExpandedTerms(false);
			// Query syntax can name other fields, e.g. "subject:foo". Terms without a field search
			// body.
			Query query = parser.parse(queryString);
			Hits hits = searcher.search(query);
			
			return new SearchHits(hits, searcher);
		}
		catch (CorruptIndexException e) {
			throw new SearchEngineException();
		} 
		catch (IOException e) {
			throw new SearchEngineException();
		} 
		catch (ParseException e) {
			try {
				searcher.close();
			}
			catch (IOException ce) {
				// the parse error is reported instead
			}
			throw new SearchEngineException();
		}
	}
	
	/*###########################
	 * METODI SECONDARI 
	 */

	protected Analyzer createAnalyzer() {
		// The same analyzer is used to index and to parse queries. Changing it leaves existing
		// entries tokenized the old way.
		return new StandardAnalyzer();
	}
	
	/*###########################
	 * GETTERS & SETTERS 
	 */
	private File indexDir;
	
	private File getIndexDir() {
		return indexDir;
	}
	
	private void setIndexDir(File indexDir) {
		this.indexDir = indexDir;
	}
}
