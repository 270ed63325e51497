package eu.lordedor.serena.persistence;

import java.util.Date;

/**
 * oggetto di sessione
 */
public class Session {

	/**
	 * The id passed in is only a prefix. The current time in milliseconds is appended, so "abc"
	 * becomes something like "abc1234567890123". Two sessions built from the same prefix in the
	 * same millisecond get equal ids.
	 */
	public Session(String id){
		super();
		// String concatenation turns a null prefix into the text "null" followed by the digits.
		id+=(new Date()).getTime();
		setIdSessione(id);
	}
	
	// master utente che ha l'accesso
	private String userId = null;
	
	// lingua utente che ha l'accesso
	private String language = null;
	
	// indirizzo ip
	private String remoteIp = null;

	// browser utilizzato per l'accesso (stringa)
	private String nomeBrowser = null;

	// descrizione sessione 
	private String descrizione = null;

	// id sessione
	private String idSessione = null;

	// sessione iniziata alle
	private Date startedAt = null;


	/**
	 * Returns the descrizione.
	 * @return String
	 */
	public String getDescrizione() {
		return descrizione;
	}

	/**
	 * Sets the descrizione.
	 * @param descrizione The descrizione to set
	 */
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	/**
	 * Returns the idSessione.
	 * @return String
	 */
	public String getIdSessione() {
		return idSessione;
	}

	/**
	 * Sets the idSessione.
	 * @param idSessione The idSessione to set
	 */
	public void setIdSessione(String idSessione) {
		this.idSessione = idSessione;
	}

	/**
	 * Returns the language.
	 * @return String
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Sets the language.
	 * @param language The language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Returns the nomeBrowser.
	 * @return String
	 */
	public String getNomeBrowser() {
		return nomeBrowser;
	}

	/**
	 * Sets the nomeBrowser.
	 * @param nomeBrowser The nomeBrowser to set
	 */
	public void setNomeBrowser(String nomeBrowser) {
		this.nomeBrowser = nomeBrowser;
	}

	/**
	 * Returns the remoteIp.
	 * @return String
	 */
	public String getRemoteIp() {
		return remoteIp;
	}

	/**
	 * Sets the remoteIp.
	 * @param remoteIp The remoteIp to set
	 */
	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	/**
	 * Returns the startedAt.
	 * @return Date
	 */
	public Date getStartedAt() {
		return startedAt;
	}

	/**
	 * Sets the startedAt.
	 * @param startedAt The startedAt to set
	 */
	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	/**
	 * Returns the userId.
	 * @return String
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Sets the userId.
	 * @param userId The userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
