/*
 * Checks signatures; encode() must yield VERIFY_KEY_LENGTH bytes for serialized chains to read
 * back.
 */
package org.lorsanex.packetstreams.crypto;

public interface CryptoVerifyKey {
	public byte[] encode();

	public boolean verify(byte[] data, byte[] signature);
}
