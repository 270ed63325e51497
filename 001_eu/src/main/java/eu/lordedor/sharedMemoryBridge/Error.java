/*
 * Error codes carried in param1 of error events, mapped to messages by Client and Server.
 */
package eu.lordedor.sharedMemoryBridge;

public class Error {
	
	public final static int SERVER_NOT_RUNNING = 0;
    public final static int SERVER_NOT_RESPONDING = 1;
    public final static int TIMEOUT = 2;
    public final static int QUEUE_IS_FULL = 3;
}
