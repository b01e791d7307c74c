// Stand-in for org.lorsanex.saltpot (not served by any registry): only what JavaCrypto calls.
package org.lorsanex.saltpot.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Pack;

/**
 * NaCl's crypto_box (Curve25519, XSalsa20, Poly1305). The boxed form is the 16-byte tag followed by
 * the ciphertext, as libsodium's crypto_box gives it without its zero padding.
 */
public class Box {
	private static final int TAG_BYTES = 16;
	private static final int[] SIGMA = { 0x61707865, 0x3320646e, 0x79622d32, 0x6b206574 };

	private final byte[] sharedKey;

	public Box(byte[] publicKey, byte[] privateKey) {
		byte[] shared = new byte[32];
		X25519.scalarMult(privateKey, 0, publicKey, 0, shared, 0);
		this.sharedKey = hsalsa20(shared);
	}

	public byte[] encrypt(byte[] nonce, byte[] message) {
		byte[] stream = xsalsa20(nonce, message);
		byte[] result = new byte[TAG_BYTES + message.length];
		System.arraycopy(stream, 32, result, TAG_BYTES, message.length);
		mac(stream, result, message.length, result);
		return result;
	}

	public byte[] decrypt(byte[] nonce, byte[] ciphertext) {
		if (ciphertext.length < TAG_BYTES)
			throw new RuntimeException("Decryption failed: ciphertext too short");
		int length = ciphertext.length - TAG_BYTES;
		byte[] stream = xsalsa20(nonce, Arrays.copyOfRange(ciphertext, TAG_BYTES, ciphertext.length));
		byte[] tag = new byte[TAG_BYTES];
		mac(stream, ciphertext, length, tag);
		if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(TAG_BYTES, tag, 0, ciphertext, 0))
			throw new RuntimeException("Decryption failed: ciphertext failed verification");
		return Arrays.copyOfRange(stream, 32, stream.length);
	}

	/**
	 * 32 zero bytes and the input, XOR-ed with the XSalsa20 stream: the first 32 bytes are the
	 * Poly1305 key, the rest is the input en- or deciphered.
	 */
	private byte[] xsalsa20(byte[] nonce, byte[] input) {
		XSalsa20Engine engine = new XSalsa20Engine();
		engine.init(true, new ParametersWithIV(new KeyParameter(sharedKey), nonce));
		byte[] padded = new byte[32 + input.length];
		System.arraycopy(input, 0, padded, 32, input.length);
		byte[] result = new byte[padded.length];
		engine.processBytes(padded, 0, padded.length, result, 0);
		return result;
	}

	/**
	 * Writes the tag of the ciphertext (which stands at TAG_BYTES in boxed) to out.
	 */
	private static void mac(byte[] stream, byte[] boxed, int length, byte[] out) {
		Poly1305 poly = new Poly1305();
		poly.init(new KeyParameter(stream, 0, 32));
		poly.update(boxed, TAG_BYTES, length);
		poly.doFinal(out, 0);
	}

	/**
	 * HSalsa20 of the key under a zero input, as crypto_box_beforenm derives it.
	 */
	private static byte[] hsalsa20(byte[] key) {
		int[] state = new int[16];
		state[0] = SIGMA[0];
		state[5] = SIGMA[1];
		state[10] = SIGMA[2];
		state[15] = SIGMA[3];
		Pack.littleEndianToInt(key, 0, state, 1, 4);
		Pack.littleEndianToInt(key, 16, state, 11, 4);
		int[] mixed = new int[16];
		Salsa20Engine.salsaCore(20, state, mixed);
		// salsaCore adds the input back in; HSalsa20 leaves it out
		int[] words = { 0, 5, 10, 15, 6, 7, 8, 9 };
		byte[] result = new byte[32];
		for (int i = 0; i < words.length; i++)
			Pack.intToLittleEndian(mixed[words[i]] - state[words[i]], result, i * 4);
		return result;
	}
}
