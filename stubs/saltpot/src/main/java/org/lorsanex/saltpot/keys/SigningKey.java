// Stand-in for org.lorsanex.saltpot (not served by any registry): only what JavaCrypto calls.
package org.lorsanex.saltpot.keys;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.lorsanex.saltpot.crypto.Random;

/**
 * An Ed25519 signing key, held as its 32-byte seed.
 */
public class SigningKey {
	private final byte[] seed;
	private final byte[] verifyKey = new byte[32];

	public SigningKey() {
		this(new Random().randomBytes(32));
	}

	public SigningKey(byte[] seed) {
		this.seed = seed.clone();
		Ed25519.generatePublicKey(this.seed, 0, verifyKey, 0);
	}

	public VerifyKey getVerifyKey() {
		return new VerifyKey(verifyKey);
	}

	public byte[] toBytes() {
		return seed.clone();
	}

	/**
	 * The 64-byte detached signature of the message.
	 */
	public byte[] sign(byte[] message) {
		byte[] signature = new byte[64];
		Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
		return signature;
	}
}
