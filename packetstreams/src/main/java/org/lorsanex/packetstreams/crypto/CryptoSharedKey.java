/*
 * Encrypts and decrypts with a caller-supplied nonce; a failed decrypt throws
 * CryptoDecryptionException.
 */
package org.lorsanex.packetstreams.crypto;

public interface CryptoSharedKey {
	public byte[] decrypt(byte[] nonce, byte[] data) throws CryptoDecryptionException;
	
	public byte[] encrypt(byte[] nonce, byte[] data);
}
