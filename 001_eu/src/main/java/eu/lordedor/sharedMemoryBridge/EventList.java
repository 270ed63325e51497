/*
 * Moves events from a native event list into a Java FIFO queue: idle() drains on the polling
 * thread, and getEvent() consumes on the caller's thread, returning null when nothing is queued.
 */
package eu.lordedor.sharedMemoryBridge;

import java.util.List;
import java.util.Vector;

public class EventList {
	
	static {
		System.loadLibrary("SerenaBridge");
	}

	private List<Event> events;
	private int eventListHandle;
	
	private native int sbGetCount(int eventList);
	private native int sbPollEvent(int eventList);
	private native void sbRemoveEvent(int eventList, int event);
	
	public EventList(int eventList) {
		eventListHandle = eventList;
		events = new Vector<Event>();
	}
	
	public void idle() {
		while (sbGetCount(eventListHandle) > 0) {
			// The Event is built before sbRemoveEvent so its fields are read while the native
			// entry still exists.
			int event = sbPollEvent(eventListHandle);
			events.add(new Event(event));
			sbRemoveEvent(eventListHandle,event);
		}
	}
	
	public Event getEvent() {
		if (events.size() > 0) 
			return events.remove(0);
		else
			return null;
	}
}
