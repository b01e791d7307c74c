package org.lorsanex.packetstreams.crypto;

public interface CryptoSigningKey {
	/**
	 * Gets the verification key corresponding to this signing key
	 */
	public CryptoVerifyKey getVerifyKey();
	public byte[] encode();
	/**
	 * Certificates read signatures back as exactly SIGNATURE_LENGTH bytes.
	 */
	public byte[] sign(byte[] data);
}
