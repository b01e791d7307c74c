package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CertificateChain;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;

public interface Server {
	public String getDomainName();

	public Service getService(String servicename);

	/**
	 * getCertificate validates only if it signs getDomainName together with this key pair's public
	 * key.
	 */
	public CryptoKeyPair getKeyPair();

	public CertificateChain getCertificate();

	public int getMaxStreams();

	public int getMaxPacketSize();

	/**
	 * Maximum number of bytes we will keep in the incoming/outgoing queues
	 */
	public int getMaxBufferSize();
}
