/*
 * Builds one saltpot Box from the encoded peer public key and our own private key at construction,
 * and encrypt and decrypt both reuse it.
 */
package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;
import org.lorsanex.saltpot.crypto.Box;

/**
 * Callers pass the nonce first; both arguments go on in that order to the Box.
 */
public class JavaCryptoSharedKey implements CryptoSharedKey {
	private final Box box;

	public JavaCryptoSharedKey(CryptoPublicKey theirKey, CryptoPrivateKey ourKey) {
		box = new Box(theirKey.encode(), ourKey.encode());
	}

	@Override
	public byte[] decrypt(byte[] nonce, byte[] data) throws CryptoDecryptionException {
		try {
			return box.decrypt(nonce, data);
		} catch (RuntimeException ex) {
			throw new CryptoDecryptionException();
		}
	}

	@Override
	public byte[] encrypt(byte[] nonce, byte[] data) {
		return box.encrypt(nonce, data);
	}
}
