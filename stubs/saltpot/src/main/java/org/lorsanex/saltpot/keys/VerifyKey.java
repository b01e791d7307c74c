// Stand-in for org.lorsanex.saltpot (not served by any registry): only what JavaCrypto calls.
package org.lorsanex.saltpot.keys;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * An Ed25519 public key of 32 bytes.
 */
public class VerifyKey {
	private final byte[] key;

	public VerifyKey(byte[] key) {
		this.key = key.clone();
	}

	public byte[] toBytes() {
		return key.clone();
	}

	/**
	 * False when the signature is not the key's detached signature of the message.
	 */
	public boolean verify(byte[] message, byte[] signature) {
		return signature.length == 64 && key.length == 32 && Ed25519.verify(signature, 0, key, 0, message, 0, message.length);
	}
}
