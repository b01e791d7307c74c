/*
 * Adapts a saltpot signing key to CryptoSigningKey, passing signing, encoding and verify-key
 * lookup straight to it.
 */
package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;
import org.lorsanex.saltpot.keys.SigningKey;

public class JavaCryptoSigningKey implements CryptoSigningKey {
	private final SigningKey key;

	/**
	 * Creates a new random key.
	 */
	public JavaCryptoSigningKey() {
		this.key = new SigningKey();
	}

	/**
	 * Restores a key from bytes that encode() returned.
	 */
	public JavaCryptoSigningKey(byte[] bytes) {
		this.key = new SigningKey(bytes);
	}

	@Override
	public CryptoVerifyKey getVerifyKey() {
		// Builds a new wrapper on each call.
		return new JavaCryptoVerifyKey(key.getVerifyKey());
	}

	@Override
	public byte[] encode() {
		return key.toBytes();
	}

	@Override
	public byte[] sign(byte[] data) {
		return key.sign(data);
	}
}
