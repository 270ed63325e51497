/*
 * Holds a one-time copy of five string properties read from a native client-data handle in the
 * constructor; the getters return the stored values and never call native code again, so later
 * native-side changes are not seen.
 */
package eu.lordedor.sharedMemoryBridge;

public class ClientData {

	private String guid;
	private String receiverGuid;
	private String name;
	private String version;
	private String description;
	
	static {
		System.loadLibrary("SerenaBridge");
	}
	
	private native String sbGetGUID(int clientData);
	private native String sbGetReceiverGUID(int clientData);	
	private native String sbGetName(int clientData);
	private native String sbGetVersion(int clientData);
	private native String sbGetDescription(int clientData);
	
	/**
	 * The handle is used only during construction and is not kept.
	 */
	public ClientData(int clientData) {
		guid = sbGetGUID(clientData);
		receiverGuid = sbGetReceiverGUID(clientData);
		name = sbGetName(clientData);
		version = sbGetVersion(clientData);
		description = sbGetDescription(clientData);
	}
	
	public String getGuid() {
		return guid;
	}

	public String getReceiverGuid() {
		return receiverGuid;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}
	
}
