package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;
import org.lorsanex.saltpot.keys.PrivateKey;

/**
 * Wraps a saltpot private key. encode() gives bytes that decodePrivateKey accepts.
 */
public class JavaCryptoPrivateKey implements CryptoPrivateKey {
	private final PrivateKey key;

	public JavaCryptoPrivateKey(PrivateKey key) {
		this.key = key;
	}

	public JavaCryptoPrivateKey(byte[] bytes) {
		this.key = new PrivateKey(bytes);
	}

	@Override
	public byte[] encode() {
		return key.toBytes();
	}
}
