/*
 * Singleton NetworkLogger whose log method discards every message, whatever its category.
 */
package org.lorsanex.packetstreams;

public class NullLogger implements NetworkLogger {
	public static final NullLogger INSTANCE = new NullLogger();

	private NullLogger() { }

	@Override
	public void log(int category, long connectionID, int streamID, String message) { }
}
