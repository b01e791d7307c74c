/*
 * Holds a libsodium signing key, either freshly generated or rebuilt from stored bytes. It signs
 * data and hands out the matching verify key, wrapped for the provider interface.
 */
package org.lorsanex.packetstreams;

import org.libsodium.jni.keys.SigningKey;
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;

public class AndroidSigningKey implements CryptoSigningKey {
	private final SigningKey key;

	public AndroidSigningKey() {
		this.key = new SigningKey();
	}
	
	public AndroidSigningKey(byte[] bytes) {
		this.key = new SigningKey(bytes);
	}
	
	@Override
	public CryptoVerifyKey getVerifyKey() {
		// Each call builds a new wrapper around the library's verify key.
		return new AndroidVerifyKey(key.getVerifyKey());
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
