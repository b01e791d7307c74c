/*
 * Implements CryptoProvider on top of saltpot key types by wrapping them in the JavaCrypto*
 * adapter classes. Decode methods turn raw byte arrays into keys, and generate methods create
 * fresh keys, key pairs or nonces. createSharedKey hands a public and a private key to
 * JavaCryptoSharedKey.
 */
package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;
import org.lorsanex.saltpot.crypto.Random;
import org.lorsanex.saltpot.keys.KeyPair;
import org.lorsanex.saltpot.keys.VerifyKey;

public class JavaCrypto implements CryptoProvider {
	/**
	 * The constructor is private, so this is the only instance and callers share it.
	 */
	public static final JavaCrypto INSTANCE = new JavaCrypto();

	private JavaCrypto() {
	}

	@Override
	public CryptoPrivateKey decodePrivateKey(byte[] data) {
		return new JavaCryptoPrivateKey(data);
	}

	@Override
	public CryptoPublicKey decodePublicKey(byte[] data) {
		return new JavaCryptoPublicKey(data);
	}

	@Override
	public CryptoSigningKey decodeSigningKey(byte[] data) {
		return new JavaCryptoSigningKey(data);
	}

	@Override
	public CryptoSigningKey generateSigningKey() {
		return new JavaCryptoSigningKey();
	}

	@Override
	public CryptoVerifyKey decodeVerifyKey(byte[] data) {
		// Unlike the other decoders, the bytes are first parsed into a saltpot VerifyKey, and that
		// object is then wrapped.
		return new JavaCryptoVerifyKey(new VerifyKey(data));
	}

	@Override
	public CryptoSharedKey createSharedKey(CryptoPublicKey publicKey, CryptoPrivateKey privateKey) {
		return new JavaCryptoSharedKey(publicKey, privateKey);
	}

	@Override
	public CryptoKeyPair generateKeyPair() {
		var keyPair = new KeyPair();
		// Both halves come from the same generated KeyPair, so the returned public key matches the
		// private key.
		return new CryptoKeyPair(new JavaCryptoPrivateKey(keyPair.getPrivateKey()), new JavaCryptoPublicKey(keyPair.getPublicKey()));
	}
	
	@Override
	public byte[] generateNonce() {
		// Each call makes a new Random and returns NONCE_BYTES fresh bytes; nothing is cached between
		// calls.
		return new Random().randomBytes(NONCE_BYTES);
	}
}
