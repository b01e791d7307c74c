package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.saltpot.keys.PublicKey;

/**
 * Wraps a saltpot public key. encode() gives bytes that decodePublicKey accepts.
 */
public class JavaCryptoPublicKey implements CryptoPublicKey {
	public final PublicKey key;

	public JavaCryptoPublicKey(PublicKey key) {
		this.key = key;
	}

	public JavaCryptoPublicKey(byte[] bytes) {
		this.key = new PublicKey(bytes);
	}

	@Override
	public byte[] encode() {
		return key.toBytes();
	}
}
