// Stand-in for org.lorsanex.saltpot (not served by any registry): only what JavaCrypto calls.
package org.lorsanex.saltpot.keys;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * A new random Curve25519 key pair.
 */
public class KeyPair {
	private final PrivateKey privateKey;
	private final PublicKey publicKey;

	public KeyPair() {
		byte[] secret = new byte[32];
		X25519.generatePrivateKey(new SecureRandom(), secret);
		byte[] pub = new byte[32];
		X25519.generatePublicKey(secret, 0, pub, 0);
		this.privateKey = new PrivateKey(secret);
		this.publicKey = new PublicKey(pub);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
}
