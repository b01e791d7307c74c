/*
 * Implements the crypto provider interface on libsodium-jni. It turns raw key bytes into wrapper
 * objects, creates fresh key pairs and signing keys, and joins a peer public key with our private
 * key into a shared key. Nonces come from one SecureRandom that the single instance owns.
 */
package org.lorsanex.packetstreams;

import java.security.SecureRandom;
import org.libsodium.jni.keys.KeyPair;
import org.libsodium.jni.keys.VerifyKey;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;

public class AndroidCrypto implements CryptoProvider {
	/**
	 * The constructor is private, so every caller shares this one instance and its random source.
	 */
	public static final AndroidCrypto INSTANCE = new AndroidCrypto();
	
	/**
	 * One generator serves every generateNonce call, so each nonce is freshly random.
	 */
	private final SecureRandom random = new SecureRandom();
	
	private AndroidCrypto() {
		
	}
	
	@Override
	public CryptoPrivateKey decodePrivateKey(byte[] bytes) {
		return new AndroidPrivateKey(bytes);
	}

	@Override
	public CryptoPublicKey decodePublicKey(byte[] bytes) {
		return new AndroidPublicKey(bytes);
	}

	@Override
	public CryptoSigningKey decodeSigningKey(byte[] bytes) {
		return new AndroidSigningKey(bytes);
	}

	@Override
	public CryptoSigningKey generateSigningKey() {
		return new AndroidSigningKey();
	}

	@Override
	public CryptoVerifyKey decodeVerifyKey(byte[] bytes) {
		// A verify key wraps the library VerifyKey directly, while signing keys are parsed inside
		// the AndroidSigningKey constructor.
		return new AndroidVerifyKey(new VerifyKey(bytes));
	}

	@Override
	public CryptoSharedKey createSharedKey(CryptoPublicKey key, CryptoPrivateKey ourKey) {
		return new AndroidSharedKey(key, ourKey);
	}

	@Override
	public CryptoKeyPair generateKeyPair() {
		KeyPair pair = new KeyPair();
		// Both halves come from the same library pair, so the returned private and public keys
		// match.
		return new CryptoKeyPair(new AndroidPrivateKey(pair.getPrivateKey()), new AndroidPublicKey(pair.getPublicKey()));
	}
	
	@Override
	public byte[] generateNonce() {
		// The length is NONCE_BYTES, taken from CryptoProvider, and each call returns a new array.
		byte[] nonce = new byte[NONCE_BYTES];
		random.nextBytes(nonce);
		return nonce;
	}
}
