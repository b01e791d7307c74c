package org.lorsanex.packetstreams;

/**
 * Holds the listener for a requested connection and can be used in try-with-resources.
 */
public interface ConnectionRequest extends AutoCloseable {
	public ConnectionListener getConnectionListener();

	// Overridden so that close() declares no checked exception
	@Override
	public void close();
}
