package org.lorsanex.packetstreams.crypto;

public interface CryptoSharedKey {
	/**
	 * Throws instead of returning data when decryption fails; both sides must use the same nonce.
	 */
	public byte[] decrypt(byte[] data, byte[] nonce) throws CryptoDecryptionException;
	
	public byte[] encrypt(byte[] data, byte[] nonce);
}
