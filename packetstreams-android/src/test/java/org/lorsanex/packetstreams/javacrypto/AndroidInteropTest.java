/*
 * Checks that the Android and plain Java crypto providers interoperate: a box sealed under one
 * opens under the other in both directions, and a stream opened between peers built on the two
 * providers carries a string end to end.
 */
package org.lorsanex.packetstreams.javacrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lorsanex.packetstreams.AndroidCrypto;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.javacrypto.Peers.TestConnector;

/**
 * AndroidCrypto and JavaCrypto speak the same crypto_box and Ed25519.
 */
class AndroidInteropTest {
	/**
	 * The sealer pairs Bob's public key with Alice's private key and the opener does the reverse,
	 * both with one nonce, so the text comes back only if both providers derive the same shared
	 * key.
	 */
	private static void boxOpensUnderOther(CryptoProvider sealing, CryptoProvider opening) throws Exception {
		CryptoKeyPair alice = sealing.generateKeyPair();
		CryptoKeyPair bob = opening.generateKeyPair();
		byte[] nonce = sealing.generateNonce();
		byte[] boxed = sealing.createSharedKey(bob.publicKey, alice.privateKey).encrypt(nonce, Peers.bytes("across"));
		assertArrayEquals(Peers.bytes("across"), opening.createSharedKey(alice.publicKey, bob.privateKey).decrypt(nonce, boxed));
	}

	@Test
	void boxesOpenAcrossProviders() throws Exception {
		boxOpensUnderOther(AndroidCrypto.INSTANCE, JavaCrypto.INSTANCE);
		boxOpensUnderOther(JavaCrypto.INSTANCE, AndroidCrypto.INSTANCE);
	}

	@Test
	void javaClientTalksToAndroidServer() throws Exception {
		// try-with-resources closes the peers even when an assertion fails.
		try (Peers peers = new Peers(AndroidCrypto.INSTANCE, JavaCrypto.INSTANCE).start()) {
			TestConnector connector = new TestConnector();
			peers.connect().open("echo", connector);
			Peers.poll(connector.connected).send("hello");
			assertEquals("hello", Peers.poll(peers.echo.opened).receive());
		}
	}
}
