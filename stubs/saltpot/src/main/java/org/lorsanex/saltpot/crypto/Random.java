// Stand-in for org.lorsanex.saltpot (not served by any registry): only what JavaCrypto calls.
package org.lorsanex.saltpot.crypto;

import java.security.SecureRandom;

public class Random {
	private static final SecureRandom RANDOM = new SecureRandom();

	public byte[] randomBytes(int count) {
		byte[] result = new byte[count];
		RANDOM.nextBytes(result);
		return result;
	}
}
