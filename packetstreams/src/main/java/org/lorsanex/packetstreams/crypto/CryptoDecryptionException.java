/*
 * Checked exception declared by CryptoSharedKey.decrypt to signal a failed decryption.
 */
package org.lorsanex.packetstreams.crypto;

public class CryptoDecryptionException extends Exception { }
