/*
 * Wraps one native client handle and turns its native events into calls on abstract callbacks.
 * Construction creates the handle and its event list, then starts a daemon thread whose run()
 * keeps advancing the native side and moving pending native events into the Java-side EventList.
 * The application thread calls idle() or runLifeCicle() to take those events one at a time and
 * dispatch them by type, so the EventList is the state the two threads share. finalize() ends
 * polling and destroys the handle.
 */
package eu.lordedor.sharedMemoryBridge;

public abstract class Client implements Runnable {

	static {
		System.loadLibrary("SerenaBridge");
	}
	
    /**
     * Field initializers run in textual order, so the handle exists before its event list handle
     * is fetched, and both exist before the polling thread is built and started.
     */
    private int clientHandle = sbCreate();
    private int eventListHandle = sbGetEventList(clientHandle);
    private EventList eventList = new EventList(eventListHandle);
    private Thread pollingThread = new Thread(this, "CSP Client Polling Thread");
    /**
     * Already true when the constructor body starts the thread, because field initializers run
     * first; only finalize() clears it.
     */
    private volatile boolean pollingActive = true;
    /**
     * Set by exitLifeCicle(), possibly from another thread or a callback, and read on each pass of
     * runLifeCicle(); volatile makes the change visible to the looping thread.
     */
    private volatile boolean exitFlag; 
    
    /**
     * Native event type codes that idle() dispatches on; any other type is dequeued and dropped.
     */
    private final static int etClient_Error = 1;
    private final static int etClient_Connected = 2;
    private final static int etClient_Disconnected = 3;
    private final static int etClient_FeedbackMessage = 4;
    private final static int etClient_ReceivedMessage = 5;
    
    private native int sbCreate();
    private native void sbInitialize(int client);
    private native void sbConnect(int client);
    private native void sbIdle(int client);
    private native void sbDisconnect(int client);
    private native void sbMessageToServer(int client, int msgID, int size, String msg);
    private native boolean sbInitialized(int client);
    private native boolean sbIsMaster(int client);
    private native boolean sbConnected(int client);
    private native void sbSetGUID(int client, String GUID);
    private native void sbSetClientName(int client, String clientName);
    private native void sbSetClientVersion(int client, String clientVersion);
    private native void sbSetServerGUID(int client, String serverGUID);
    private native void sbSetServerFullPath(int client, String serverFullPath);
    private native void sbSetTimeOut(int client, int timeout);
    private native String sbGetGUID(int client);
    private native String sbGetClientName(int client);
    private native String sbGetClientVersion(int client);
    private native String sbGetServerGUID(int client);
    private native String sbGetServerFullPath(int client);
    private native int sbGetTimeOut(int client);
    private native int sbGetEventList(int client);
    private native void sbDestroy(int client);
    
    public Client() {
    	// Polling starts as soon as the object is constructed, before initialize() or connect()
    	// are called. The thread does not keep the JVM alive; finalize() stops it.
    	pollingThread.setDaemon(true);
    	pollingThread.start();
    }
    
	public void initialize() {
		sbInitialize(clientHandle);
	}
	
	public void connect() {
		sbConnect(clientHandle);
	}
	
	public void disconnect() {
		sbDisconnect(clientHandle);
	}
	
	public void messageToServer(int msgID, int size, String msg) {
		sbMessageToServer(clientHandle, msgID, size, msg);
	}
	
	public boolean initialized() {
		return sbInitialized(clientHandle);
	}
	
	public boolean isMaster() {
		return sbIsMaster(clientHandle);
	}
	
	public boolean connected() {
		return sbConnected(clientHandle);
	}
	
	public void setGUID(String GUID) {
		sbSetGUID(clientHandle, GUID);
	}
	
	public void setClientName(String clientName) {
		sbSetClientName(clientHandle, clientName);
	}
	
	public void setClientVersion(String clientVersion) {
		sbSetClientVersion(clientHandle, clientVersion);
	}
	
	public void setServerGUID(String serverGUID) {
		sbSetServerGUID(clientHandle, serverGUID);
	}
	
	public void setServerFullPath(String severFullPath) {
		sbSetServerFullPath(clientHandle, severFullPath);
	}
	
	public void setTimeOut(int timeOut) {
		sbSetTimeOut(clientHandle, timeOut);
	}
	
	public String getGUID() {
		return sbGetGUID(clientHandle);
	}
	
	public String getClientName() {
		return sbGetClientName(clientHandle);
	}
	
	public String getClientVersion() {
		return sbGetClientVersion(clientHandle);
	}
	
	public String getServerGUID() {
		return sbGetServerGUID(clientHandle);
	}
	
	public String getServerFullPath() {
		return sbGetServerFullPath(clientHandle);
	}
	
	public int getTimeOut() {
		return sbGetTimeOut(clientHandle);
	}
	
	public Event getEvent() {
		return eventList.getEvent();
	}
	
	/**
	 * Takes at most one event per call, oldest first, and sleeps 1 ms afterward whether or not an
	 * event was found.
	 */
	public void idle() {
		Event event = getEvent();
		if (event != null) {
			switch (event.getEventType()) {
				case etClient_Error: {
					String errorMessage;
					// For error events param1 is the code: param1 = 2 matches Error.TIMEOUT, so
					// the callback gets (2, "Timeout"); a code outside 0 to 3 gets "Unknown
					// error".
					int error = event.getParam1();
					switch (error) {
						case Error.SERVER_NOT_RUNNING: 
							errorMessage = "Server not running";
							break;
						case Error.SERVER_NOT_RESPONDING:
							errorMessage = "Server not responding";
							break;
						case Error.TIMEOUT:
							errorMessage = "Timeout";
							break;
						case Error.QUEUE_IS_FULL:
							errorMessage = "Queue full";
							break;
						default:
							errorMessage = "Unknown error";
					}
					clientError(error, errorMessage);
					break;
				}
				case etClient_Connected:
					clientConnected();
					break;
				case etClient_Disconnected:
					clientDisconnected();
					break;
				case etClient_FeedbackMessage:
					// For both message events param1 is passed as the message id, param2 as the
					// size and param3 as the text.
					clientFeedbackMessage(event.getGuid(), event.getParam1(),  event.getParam2(), event.getParam3());
					break;
				case etClient_ReceivedMessage:
					clientReceivedMessage(event.getGuid(), event.getParam1(),  event.getParam2(), event.getParam3());
					break;
			}
		}
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {}
	}
	
	public void runLifeCicle() {
		// Reset on entry, so an exitLifeCicle() call made before this loop starts does not stop
		// it.
		exitFlag = false;
		// Blocks the calling thread, and callbacks run on it, so a callback can call
		// exitLifeCicle() to end the loop once it returns.
		while (! exitFlag) {
			idle();
		}
	}
	
	public void exitLifeCicle() {
		exitFlag = true;
	}
	
	protected abstract void clientError(int error, String errorMessage);
	
	protected abstract void clientConnected();
	
	protected abstract void clientDisconnected();
	
	protected abstract void clientFeedbackMessage(String guid, int msgID, int size, String msg);
	
	protected abstract void clientReceivedMessage(String guid, int msgID, int size, String msg);
	
	public void finalize() {
		// Stops the polling loop after its current pass; zeroing the handle keeps a second call
		// from destroying it again.
		pollingActive = false;
		if (clientHandle != 0) {
			sbDestroy(clientHandle);
			clientHandle = 0;
		}
	}
	
	/**
	 * Runs on the polling thread: each pass advances the native side, then drains every pending
	 * native event into the queue idle() reads.
	 */
	public void run() {
		while (pollingActive) {
			sbIdle(clientHandle);
			eventList.idle();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// The trace is printed and the loop continues, so an interrupt does not stop
				// polling.
				e.printStackTrace();
			}
		}
	}
}
