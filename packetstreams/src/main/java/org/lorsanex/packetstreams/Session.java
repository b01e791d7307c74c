/*
 * Gives the remote public key and opens a named remote service through a connector, optionally
 * with configuration.
 */
package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CryptoPublicKey;

public interface Session {
	CryptoPublicKey getRemoteKey();

	void open(String remoteService, ServiceConnector connector);

	void open(String remoteService, ServiceMeta config, ServiceConnector connector);
}
