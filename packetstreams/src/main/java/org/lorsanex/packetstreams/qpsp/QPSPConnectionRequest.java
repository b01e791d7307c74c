/*
 * Handle for a connection request held by the endpoint: it hands out the listener to notify, and
 * closing it asks the endpoint to drop this request.
 */
package org.lorsanex.packetstreams.qpsp;

import org.lorsanex.packetstreams.ConnectionListener;
import org.lorsanex.packetstreams.ConnectionRequest;

public class QPSPConnectionRequest implements ConnectionRequest {
	private final QPSPEndpoint endpoint;
	private final ConnectionListener listener;

	public QPSPConnectionRequest(QPSPEndpoint endpoint, ConnectionListener listener) {
		this.endpoint = endpoint;
		this.listener = listener;
	}

	@Override
	public ConnectionListener getConnectionListener() {
		return listener;
	}

	@Override
	public void close() {
		endpoint.close(this);
	}
}
