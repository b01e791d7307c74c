package org.lorsanex.packetstreams;

import org.libsodium.jni.keys.VerifyKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;

/**
 * Public half of a signing key, as made by getVerifyKey or decodeVerifyKey.
 */
public class AndroidVerifyKey implements CryptoVerifyKey {
	private final VerifyKey key;
	
	public AndroidVerifyKey(VerifyKey key) {
		this.key = key;
	}
	
	@Override
	public byte[] encode() {
		return key.toBytes();
	}

	@Override
	public boolean verify(byte[] signature, byte[] data) {
		// libsodium-jni throws for a forged or malformed signature; a false rejects it instead
		try {
			return key.verify(signature, data);
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
