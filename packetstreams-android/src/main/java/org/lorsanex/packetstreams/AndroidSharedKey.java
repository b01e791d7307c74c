/*
 * Joins a peer public key and our private key in a libsodium Box, which encrypts and authenticates
 * data under a caller-supplied nonce.
 */
package org.lorsanex.packetstreams;

import org.libsodium.jni.crypto.Box;
import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;

public class AndroidSharedKey implements CryptoSharedKey {
	private final Box box;
	
	public AndroidSharedKey(CryptoPublicKey theirKey, CryptoPrivateKey ourKey) {
		// Both keys are turned back into raw bytes because the interface types hide the library
		// key objects.
		box = new Box(theirKey.encode(), ourKey.encode());
	}
	
	@Override
	public byte[] decrypt(byte[] nonce, byte[] data) throws CryptoDecryptionException {
		// A library runtime failure becomes the checked CryptoDecryptionException, so callers must
		// handle corrupt or tampered data.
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
