/*
 * Local Server for a side that serves nothing: no domain name, no certificate, no services and
 * zero streams, with packet and buffer limits of 1024 and 4096 bytes.
 */
package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CertificateChain;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;

/**
 * The local Server of a client that offers nothing: only its key pair.
 */
public class EmptyServer implements Server {
	private final CryptoKeyPair keyPair;

	public EmptyServer(CryptoKeyPair keyPair) {
		this.keyPair = keyPair;
	}

	@Override
	public String getDomainName() {
		return null;
	}

	@Override
	public Service getService(String servicename) {
		// Null for every name; OpenFrame answers that by closing the stream with
		// CLOSE_SERVICE_NOT_FOUND.
		return null;
	}

	@Override
	public CryptoKeyPair getKeyPair() {
		return keyPair;
	}

	@Override
	public CertificateChain getCertificate() {
		return null;
	}

	@Override
	public int getMaxStreams() {
		return 0;
	}

	@Override
	public int getMaxPacketSize() {
		return 1024;
	}

	@Override
	public int getMaxBufferSize() {
		return 4096;
	}
}
