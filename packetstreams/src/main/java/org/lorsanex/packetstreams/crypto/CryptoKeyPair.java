/*
 * Holds a private and a public key together; CryptoProvider.generateKeyPair returns this type.
 */
package org.lorsanex.packetstreams.crypto;

public class CryptoKeyPair {
	public final CryptoPrivateKey privateKey;
	public final CryptoPublicKey publicKey;
	
	public CryptoKeyPair(CryptoPrivateKey privateKey, CryptoPublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}
}
