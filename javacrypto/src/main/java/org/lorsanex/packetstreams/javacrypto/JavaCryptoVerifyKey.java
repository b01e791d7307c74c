/*
 * Adapts a saltpot VerifyKey to CryptoVerifyKey, passing encoding and signature checks straight to
 * the wrapped key.
 */
package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;
import org.lorsanex.saltpot.keys.VerifyKey;

public class JavaCryptoVerifyKey implements CryptoVerifyKey {
	private final VerifyKey verifyKey;

	public JavaCryptoVerifyKey(VerifyKey verifyKey) {
		this.verifyKey = verifyKey;
	}

	@Override
	public byte[] encode() {
		return verifyKey.toBytes();
	}

	@Override
	public boolean verify(byte[] message, byte[] signature) {
		// The boolean result comes directly from the wrapped key.
		return verifyKey.verify(message, signature);
	}
}
