package org.lorsanex.packetstreams;

import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;

/**
 * Root trust is decided here; CertificateChain.validate only checks signatures downward from
 * rootKey.
 */
public interface SigningRootValidator {
	/**
	 * Checks whether the given root key is a known, valid root key cryptographically/by protocol
	 */
	public boolean isValid(CryptoVerifyKey rootKey);
}
