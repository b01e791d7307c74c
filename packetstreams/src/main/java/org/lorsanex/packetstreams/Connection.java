package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CryptoPublicKey;

/**
 * A connection can carry several streams, each bound to a service name; the two-argument open
 * supplies no service metadata.
 */
public interface Connection {
	/**
	 * Gets the public key of the server
	 */
	public CryptoPublicKey getRemoteKey();

	/**
	 * Opens a new stream on the connection
	 *
	 * @param servicename
	 * @param connector   the connector to connect to
	 */
	public void open(String servicename, ServiceConnector connector);

	/**
	 * Opens a new stream on the connection
	 *
	 * @param servicename
	 * @param meta        the service metadata to connect with
	 * @param connector   the connector to connect to
	 */
	public void open(String servicename, ServiceMeta meta, ServiceConnector connector);
}
