/*
 * Signals that an object already exists. The message and error code are read from the data
 * response; the two-argument constructor also keeps the query that failed.
 */
package eu.lordedor.serena.dataManager;

import org.dom4j.Document;

public class ObjectAlreadyExistsException extends DataManagerException {

	private static final long serialVersionUID = 7024543195170398975L;

	
	private static final int SerenaErrorCode = 20;
			
	
    /**
     * Stays null when built from the response alone; callers can attach it later through the
     * public setter.
     */
    private Document failedQuery;
	
	public ObjectAlreadyExistsException(Document failedQuery, Document dataResponse) {
		
		super(dataResponse);
		
		this.setFailedQuery(failedQuery);
	}
	
	
	public ObjectAlreadyExistsException(Document dataResponse) {
		super(dataResponse);
	}

	
	/* GETTER & SETTER */
	
	public Document getFailedQuery() {
		return failedQuery;
	}

	public void setFailedQuery(Document query) {
		this.failedQuery = query;
	}
	

}
