/*
 * Copies one native event's type, guid, two ints and a string into fields at construction, so it
 * stays readable after EventList removes the native entry. Client and Server interpret the fields
 * by event type, for example param1 as an error code or a message id.
 */
package eu.lordedor.sharedMemoryBridge;

public class Event {

	static {
		System.loadLibrary("SerenaBridge");
	}
	
	private int eventType;
	private String guid;
	private int param1;
	private int param2;
	private String param3;
	
	private native int sbGetEventType(int event);
	private native String sbGetGUID(int event);
	private native int sbGetParam1(int event);
	private native int sbGetParam2(int event);
	private native String sbGetParam3(int event);
	
	public Event(int event) {
		eventType = sbGetEventType(event);
		guid = sbGetGUID(event);
		param1 = sbGetParam1(event);
		param2 = sbGetParam2(event);
		param3 = sbGetParam3(event);
	}
	
	public int getEventType() {
		return eventType;
	}

	public String getGuid() {
		return guid;
	}

	public int getParam1() {
		return param1;
	}

	public int getParam2() {
		return param2;
	}

	public String getParam3() {
		return param3;
	}

}
