/*
 * Checks a CryptoProvider's key agreement, signatures and certificate chains, always going through
 * the crypto field, so overriding provider() reruns every case on another provider. Keys are
 * round-tripped through encode and decode before use, and output lengths are checked against the
 * provider's constants. Each success is paired with failure cases: a wrong nonce, key, message,
 * name or time window. The chain helper builds a two-level chain through a wildcard node so that
 * validation must walk an intermediate key.
 */
package org.lorsanex.packetstreams.javacrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lorsanex.packetstreams.Signatures;
import org.lorsanex.packetstreams.crypto.CertificateChain;
import org.lorsanex.packetstreams.crypto.CertificateChainNode;
import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;

class CryptoTest {
	/**
	 * This initializer runs before the fields of any subclass are set, so an overriding provider()
	 * must not depend on the subclass's own fields.
	 */
	private final CryptoProvider crypto = provider();

	/**
	 * The provider under test; packetstreams-android runs these tests again on AndroidCrypto.
	 */
	CryptoProvider provider() {
		return JavaCrypto.INSTANCE;
	}

	@Test
	void boxOpensOnlyWithMatchingKeysAndNonce() throws Exception {
		CryptoKeyPair alice = crypto.generateKeyPair();
		CryptoKeyPair bob = crypto.generateKeyPair();
		byte[] nonce = crypto.generateNonce();
		byte[] message = Peers.bytes("attack at dawn");

		// Alice seals with Bob's public key and her private key; Bob opens with Alice's public key
		// and his private key, and both pairs yield the same shared key.
		byte[] boxed = crypto.createSharedKey(bob.publicKey, alice.privateKey).encrypt(nonce, message);
		// No nonce is prepended: the 14-byte "attack at dawn" becomes 14 + MACBYTES bytes.
		assertEquals(message.length + CryptoProvider.MACBYTES, boxed.length);
		// keys survive encode/decode
		CryptoSharedKey bobs = crypto.createSharedKey(crypto.decodePublicKey(alice.publicKey.encode()), crypto.decodePrivateKey(bob.privateKey.encode()));
		assertArrayEquals(message, bobs.decrypt(nonce, boxed));

		// The same keys with a fresh nonce must fail.
		assertThrows(CryptoDecryptionException.class, () -> bobs.decrypt(crypto.generateNonce(), boxed));
		// Pairing Alice's public key with an unrelated private key gives a different shared key,
		// so opening must fail.
		CryptoSharedKey stranger = crypto.createSharedKey(alice.publicKey, crypto.generateKeyPair().privateKey);
		assertThrows(CryptoDecryptionException.class, () -> stranger.decrypt(nonce, boxed));
		// Flipping the lowest bit of the last byte must make authentication fail.
		boxed[boxed.length - 1] ^= 1;
		assertThrows(CryptoDecryptionException.class, () -> bobs.decrypt(nonce, boxed));
	}

	@Test
	void signaturesVerifyAndSurviveEncoding() {
		// The key used for signing has already been restored from its own encoding.
		CryptoSigningKey key = crypto.decodeSigningKey(crypto.generateSigningKey().encode());
		byte[] message = Peers.bytes("signed");
		byte[] signature = key.sign(message);
		assertEquals(CryptoProvider.SIGNATURE_LENGTH, signature.length);
		assertTrue(crypto.decodeVerifyKey(key.getVerifyKey().encode()).verify(message, signature));
		// The message differs only in the case of its last letter.
		assertFalse(key.getVerifyKey().verify(Peers.bytes("signeD"), signature));
		assertFalse(crypto.generateSigningKey().getVerifyKey().verify(message, signature));
	}

	@Test
	void certificateChainSurvivesSerializationAndValidatesThroughWildcardNode() {
		CryptoSigningKey root = crypto.generateSigningKey();
		CryptoSigningKey intermediate = crypto.generateSigningKey();
		CryptoKeyPair server = crypto.generateKeyPair();
		long now = System.currentTimeMillis();

		// The window opens 60 s before now and lasts 120 s, so it covers now; below, now + 60 s is
		// not yet valid, and a window of 60 s that opened 120 s ago ended 60 s ago.
		CertificateChain chain = chain(root, intermediate, server, now - 60_000, 120_000);
		BytesDataOutput output = new BytesDataOutput();
		chain.serialize(output);
		CertificateChain parsed = new CertificateChain(crypto, new BytesDataInput(output.toByteArray()));

		assertTrue(parsed.validate("www.example.com", server.publicKey));
		assertFalse(parsed.validate("www.example.org", server.publicKey));
		assertFalse(parsed.validate("www.example.com", crypto.generateKeyPair().publicKey));
		assertFalse(chain(root, intermediate, server, now + 60_000, 120_000).validate("www.example.com", server.publicKey));
		assertFalse(chain(root, intermediate, server, now - 120_000, 60_000).validate("www.example.com", server.publicKey));
	}

	@Test
	void signaturesSignWhatTheChainHolds() {
		CryptoSigningKey root = crypto.generateSigningKey();
		CryptoKeyPair server = crypto.generateKeyPair();
		CertificateChain chain = new CertificateChain(root, server.publicKey, "localhost");
		// Equality holds because Ed25519 signatures are deterministic, so signing the same name
		// and key with the root gives the same bytes.
		assertArrayEquals(chain.signature, Signatures.sign("localhost", server.publicKey, root));
		assertTrue(chain.validate("localhost", server.publicKey));
		// A trailing dot makes a different name; it is not stripped before the comparison.
		assertFalse(chain.validate("localhost.", server.publicKey));
	}

	/**
	 * root signs a node "*.example.com" for the intermediate key and window; the intermediate
	 * signs "www.example.com" for the server key.
	 */
	private CertificateChain chain(CryptoSigningKey root, CryptoSigningKey intermediate, CryptoKeyPair server, long validFrom, long validDuration) {
		// The node's signature covers name, raw verify key, validFrom and validDuration in this
		// order, and validation at 407 succeeds only if the chain rebuilds these same bytes.
		BytesDataOutput signed = new BytesDataOutput();
		signed.writeString("*.example.com");
		signed.writeRawBytes(intermediate.getVerifyKey().encode());
		signed.writeVarULong(validFrom);
		signed.writeVarULong(validDuration);
		CertificateChainNode node = new CertificateChainNode("*.example.com", intermediate.getVerifyKey(), validFrom, validDuration, root.sign(signed.toByteArray()));
		// The leaf signature comes from the intermediate key, so only a walk through the node can
		// accept it.
		return new CertificateChain(root.getVerifyKey(), List.of(node), Signatures.sign("www.example.com", server.publicKey, intermediate));
	}
}
