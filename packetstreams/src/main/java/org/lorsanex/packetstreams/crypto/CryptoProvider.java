/*
 * Decodes and generates keys, derives a shared key from a remote public key and a local private
 * key, and makes nonces. The constants give fixed sizes; CertificateChain reads exactly
 * VERIFY_KEY_LENGTH and SIGNATURE_LENGTH bytes for each key and signature.
 */
package org.lorsanex.packetstreams.crypto;

public interface CryptoProvider {
	public static final int VERIFY_KEY_LENGTH = 32;
	public static final int SIGNATURE_LENGTH = 64;
	public static final int NONCE_BYTES = 24;
	public static final int PUBLIC_KEY_BYTES = 32;
	public static final int MACBYTES = 16;
	public static final int SIGNING_KEY_LENGTH = 32;
	
	public CryptoPrivateKey decodePrivateKey(byte[] key);
	public CryptoPublicKey decodePublicKey(byte[] key);
	public CryptoSigningKey decodeSigningKey(byte[] key);
	public CryptoSigningKey generateSigningKey();
	
	public CryptoVerifyKey decodeVerifyKey(byte[] key);
	
	public CryptoSharedKey createSharedKey(CryptoPublicKey remoteKey, CryptoPrivateKey localKey);
	
	public CryptoKeyPair generateKeyPair();
	
	public byte[] generateNonce();
}
