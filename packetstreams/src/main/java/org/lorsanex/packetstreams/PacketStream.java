/*
 * Handle to an open stream: resume, close with optional reason and payload, crypto, and an RTT
 * estimate.
 */
package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CryptoProvider;

public interface PacketStream {
	public void resume();

	public void close();

	public void close(int reason, byte[] data);

	public CryptoProvider getCrypto();
	
	public int getEstimatedRTTInMillis();
}
