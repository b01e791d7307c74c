package org.lorsanex.packetstreams.javacrypto;

import org.lorsanex.packetstreams.AndroidCrypto;
import org.lorsanex.packetstreams.crypto.CryptoProvider;

/**
 * AndroidCrypto's jobs: the same box, signature, encoding and certificate tests as JavaCrypto's.
 */
class AndroidCryptoTest extends CryptoTest {
	@Override
	CryptoProvider provider() {
		return AndroidCrypto.INSTANCE;
	}
}
