/*
 * Applies the same polling pattern to a native server handle: construction creates the handle and
 * event list and starts a daemon thread that advances the native side and queues its events, while
 * idle() or runLifeCicle() on the caller's thread dispatches them. Error, notify and
 * received-message events reach the abstract callbacks; a master-found event is reported through
 * serverError, and init messages are discarded.
 */
package eu.lordedor.sharedMemoryBridge;

public abstract class Server implements Runnable {

	static {
		System.loadLibrary("SerenaBridge");
	}

	/**
	 * Textual field order makes the handle available before its event list is fetched and the
	 * polling thread is built.
	 */
	private int serverHandle = sbCreate();
	private int eventListHandle = sbGetEventList(serverHandle);
	private EventList eventList = new EventList(eventListHandle);
	private Thread pollingThread = new Thread(this, "CSP Client Polling Thread");
	private volatile boolean pollingActive = true;
	private volatile boolean exitFlag;
	
	public static final int NOTIFY_CLIENT_CONNECTED = 0;
    public static final int NOTIFY_CLIENT_DISCONNECTED = 1;
    
    /**
     * Event type codes dispatched by idle(); unlisted types are dequeued and dropped.
     */
    private final static int etServer_Error = 6;
    private final static int etServer_Notify = 7;
    private final static int etServer_MasterFound = 8;
    private final static int etServer_InitMessage = 9;
    private final static int etServer_ServerReceivedMessage = 10;

	private native int sbCreate();
	private native void sbInitialize(int server);
	private native boolean sbStart(int server);
	private native void sbIdle(int server);
	private native void sbStop(int server);
	private native int sbGetClientData(int server, String guid);
	private native void sbMessageToMaster(int server, int msgId, String msg);
	private native void sbMessageToClient(int server, String guid, int msgID, int size, String msg);
	private native void sbReleaseInstance(int server);
	private native boolean sbInitialized(int server);
	private native boolean sbIsMaster(int server);
	private native boolean sbRunning(int server);
	private native void sbSetGUID(int server, String guid);
	private native String sbGetGUID(int server);
	private native int sbGetEventList(int server);
	private native void sbDestroy(int server);
	
	public Server() {
		pollingThread.setDaemon(true);
		pollingThread.start();
	}
	
	public void initialize() {
		sbInitialize(serverHandle);
	}
	
	public boolean start() {
		return sbStart(serverHandle);
	}
	
	public void stop() {
		sbStop(serverHandle);
	}
	
	/**
	 * Returns the raw int from the native call, not an object; ClientData's constructor takes an
	 * int of this kind to read a client's fields.
	 */
	public int getClientData(String guid) {
		return sbGetClientData(serverHandle, guid);
	}
	
	/**
	 * Protected, so only subclasses can send to the master or release the instance.
	 */
	protected void messageToMaster(int msgId, String msg) {
		sbMessageToMaster(serverHandle, msgId, msg);
	}
	
	public void messageToClient(String guid, int msgID, int size, String msg) {
		sbMessageToClient(serverHandle, guid, msgID, size, msg);
	}
	
	protected void releaseInstance() {
		sbReleaseInstance(serverHandle);
	}
	
	public boolean initialized() {
		return sbInitialized(serverHandle);
	}
	
	public boolean isMaster() {
		return sbIsMaster(serverHandle);
	}
	
	public boolean running() {
		return sbRunning(serverHandle);
	}
	
	public void setGUID(String guid) {
		sbSetGUID(serverHandle, guid);
	}
	
	public String getGUID() {
		return sbGetGUID(serverHandle);
	}
	
	public Event getEvent() {
		return eventList.getEvent();
	}
	
	/**
	 * Handles at most one queued event per call, then sleeps 1 ms; error codes map to messages as
	 * in Client, so param1 = 3 gives "Queue full".
	 */
	public void idle() {
		Event event = getEvent();
		if(event != null) {
			switch (event.getEventType()) {
				case etServer_Error: {
					String errorMessage;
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
					serverError(error, errorMessage);
					break;
				}
				case etServer_Notify:
					// param1 is passed as the notification kind, which subclasses can compare with
					// the NOTIFY_ constants above.
					serverNotify(event.getParam1(), event.getGuid());
					break;
				case etServer_MasterFound:
					serverMasterFound();
					break;
				case etServer_InitMessage:
					// Only param2 and param3 are passed, and the receiving method does nothing
					// with them.
					serverInitMessage(event.getParam2(), event.getParam3());
					break;
				case etServer_ServerReceivedMessage:
					// guid is passed as the client guid, param1 as the message id, param2 as the
					// size and param3 as the text.
					serverReceivedMessage(event.getGuid(), event.getParam1(),  event.getParam2(), event.getParam3());
					break;
			}
		}
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {}
	}
	
	public void runLifeCicle() {
		// Reset on entry, so an earlier exitLifeCicle() does not stop this run; the loop blocks
		// the caller, and callbacks run on it.
		exitFlag = false;
		while (! exitFlag) {
			idle();
		}
	}
	
	public void exitLifeCicle() {
		exitFlag = true;
	}
	
	protected abstract void serverError(int error, String errorMessage);
	
	protected abstract void serverNotify(int event, String clientGuid);
	
	protected abstract void serverReceivedMessage(String clientGuid, int msgID, int size, String msg);
	
	private void serverMasterFound() {
		// Code 4 is not among the Error constants, so subclasses see it only through this call,
		// with this fixed message.
		serverError(4,"Another server with the same GUID is running");
	}
	
	private void serverInitMessage(int size, String msg) {
		/* init messages are ignored */
	}
	
	public void finalize() {
		// Ends polling after the current pass; zeroing the handle keeps a repeated call from
		// destroying it twice.
		pollingActive = false;
		if (serverHandle != 0) {
			sbDestroy(serverHandle);
			serverHandle = 0;
		}
	}
	
	/**
	 * Polling-thread loop: native idle, then drain all native events into the queue; an interrupt
	 * is printed and the loop continues.
	 */
	public void run() {
		while (pollingActive) {
			sbIdle(serverHandle);
			eventList.idle();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
