/*
 * Signals an inconsistent object. The message and error code are taken from the data response; the
 * failed query can be kept alongside.
 */
package eu.lordedor.serena.dataManager;

import org.dom4j.Document;

public class ObjectIsInconsistantException extends DataManagerException {

	private static final long serialVersionUID = 7024543195170398975L;

	
	private static final int SerenaErrorCode = 21;
			
	
    private Document failedQuery;
	
	public ObjectIsInconsistantException(Document failedQuery, Document dataResponse) {
		
		super(dataResponse);
		
		this.setFailedQuery(failedQuery);
	}
	
	
	public ObjectIsInconsistantException(Document dataResponse) {
		super(dataResponse);
	}

	
	/* GETTER & SETTER */
	
	public Document getFailedQuery() {
		return failedQuery;
	}

	/**
	 * Private, so the failed query can only be attached at construction and is null for the
	 * one-argument constructor.
	 */
	private void setFailedQuery(Document query) {
		this.failedQuery = query;
	}
	

}
