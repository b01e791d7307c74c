// Stand-in for org.lorsanex.saltpot (not served by any registry): only what JavaCrypto calls.
package org.lorsanex.saltpot.keys;

/**
 * A Curve25519 public key of 32 bytes.
 */
public class PublicKey {
	private final byte[] key;

	public PublicKey(byte[] key) {
		this.key = key.clone();
	}

	public byte[] toBytes() {
		return key.clone();
	}
}
