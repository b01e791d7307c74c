/*
 * Wraps a libsodium public key so provider-neutral code can hold it and get its raw bytes back
 * through encode.
 */
package org.lorsanex.packetstreams;

import org.libsodium.jni.keys.PublicKey;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;

public class AndroidPublicKey implements CryptoPublicKey {
	public final PublicKey key;
	
	public AndroidPublicKey(PublicKey key) {
		this.key = key;
	}
	
	public AndroidPublicKey(byte[] bytes) {
		this.key = new PublicKey(bytes);
	}
	
	@Override
	public byte[] encode() {
		return key.toBytes();
	}
}
