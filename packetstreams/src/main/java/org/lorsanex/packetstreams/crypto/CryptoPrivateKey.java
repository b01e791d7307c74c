/*
 * Private key that can be exported to bytes via encode().
 */
package org.lorsanex.packetstreams.crypto;

public interface CryptoPrivateKey {
	public byte[] encode();
}
