/*
 * Wraps a libsodium private key so provider-neutral code can hold it and get its raw bytes back
 * through encode.
 */
package org.lorsanex.packetstreams;

import org.libsodium.jni.keys.PrivateKey;
import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;

public class AndroidPrivateKey implements CryptoPrivateKey {
	private final PrivateKey key;
	
	public AndroidPrivateKey(PrivateKey key) {
		this.key = key;
	}
	
	public AndroidPrivateKey(byte[] bytes) {
		this.key = new PrivateKey(bytes);
	}
	
	@Override
	public byte[] encode() {
		return key.toBytes();
	}
}
