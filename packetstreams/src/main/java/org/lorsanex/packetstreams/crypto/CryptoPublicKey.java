/*
 * Public key exportable as bytes; CertificateChain signs these bytes after the hostname.
 */
package org.lorsanex.packetstreams.crypto;

public interface CryptoPublicKey {
	public byte[] encode();
}
