/*
 * Callbacks for when a connection is established, lost, recovered or closed.
 */
package org.lorsanex.packetstreams;

public interface ConnectionListener {
	public void onConnected(Connection connection);
	public void onConnectionLost(Connection connection);
	public void onConnectionRecovered(Connection connection);
	public void onConnectionClosed(Connection connection);
}
