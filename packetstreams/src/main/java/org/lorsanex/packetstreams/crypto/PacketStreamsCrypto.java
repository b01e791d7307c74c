package org.lorsanex.packetstreams.crypto;

/**
 * Abstracts the cryptography backend: implementations decode keys from encoded bytes, generate
 * signing keys, key pairs and nonces, and derive a shared key from a public and a private key.
 */
public interface PacketStreamsCrypto {
    /**
     * Fixed byte lengths shared by every implementation of this interface.
     */
    public static final int VERIFY_KEY_LENGTH = 32;
    public static final int SIGNATURE_LENGTH = 64;
    public static final int NONCE_BYTES = 24;
    public static final int PUBLIC_KEY_BYTES = 32;
    public static final int MACBYTES = 16;

    public CryptoPrivateKey decodePrivateKey(byte[] encoded);

    public CryptoPublicKey decodePublicKey(byte[] encoded);

    public CryptoSigningKey decodeSigningKey(byte[] encoded);

    public CryptoSigningKey generateSigningKey();

    public CryptoVerifyKey decodeVerifyKey(byte[] encoded);

    public CryptoSharedKey createSharedKey(CryptoPublicKey publicKey, CryptoPrivateKey privateKey);

    public CryptoKeyPair generateKeyPair();

    public byte[] generateNonce();
}
