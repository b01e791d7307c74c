/*
 * Logging sink whose category constants are distinct bit values (1, 2, 4, 8, 16), each naming one
 * kind of network event.
 */
package org.lorsanex.packetstreams;

public interface NetworkLogger {
	public static final int CATEGORY_SETUP = 1;
	public static final int CATEGORY_STREAMS = 2;
	public static final int CATEGORY_PACKETS = 4;
	public static final int CATEGORY_FRAMES = 8;
	public static final int CATEGORY_RETRANSMISSION = 16;
	
	public void log(int category, long connectionID, int streamID, String message);
}
