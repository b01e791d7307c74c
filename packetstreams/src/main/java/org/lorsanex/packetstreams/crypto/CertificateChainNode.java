/*
 * One certificate-chain link: a hostname pattern, the key that signs beneath it, a validity window
 * given as start plus duration, and the parent's signature over those fields. validate checks the
 * node against its parent, authorizes matches a domain to the pattern, and isValid adds the time
 * window.
 */
package org.lorsanex.packetstreams.crypto;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;

public class CertificateChainNode {
	public final String hostname;
	public final CryptoVerifyKey verifyKey;
	public final long validFrom;
	public final long validDuration;
	public final byte[] signature;
	
	public CertificateChainNode(String hostname, CryptoVerifyKey verifyKey, long validFrom, long validDuration, byte[] signature) {
		this.hostname = hostname;
		this.verifyKey = verifyKey;
		this.validFrom = validFrom;
		this.validDuration = validDuration;
		this.signature = signature;
	}
	
	public CertificateChainNode(CryptoProvider crypto, BytesDataInput input) {
		this.hostname = input.readString();
		this.verifyKey = crypto.decodeVerifyKey(input.readRawBytes(CryptoProvider.VERIFY_KEY_LENGTH));
		this.validFrom = input.readVarULong();
		this.validDuration = input.readVarULong();
		this.signature = input.readRawBytes(CryptoProvider.SIGNATURE_LENGTH);
	}
	
	public boolean validate(CertificateChainNode previous) {
		if (!previous.authorizes(hostname))
			return false;
		// The child's window must nest in the parent's: parent 100 + 50 admits child 120 + 30
		// (ending at 150) but rejects 120 + 31.
		if (validFrom < previous.validFrom || (validFrom + validDuration) > (previous.validFrom + previous.validDuration))
			return false;
		
		BytesDataOutput output = new BytesDataOutput();
		output.writeString(hostname);
		output.writeRawBytes(verifyKey.encode());
		output.writeVarULong(validFrom);
		output.writeVarULong(validDuration);
		
		return previous.verifyKey.verify(output.toByteArray(), signature);
	}
	
	public boolean authorizes(String domainName) {
		if (hostname.equals(domainName))
			return true;
		if (hostname.equals("***"))
			return true;
		if (hostname.startsWith("**.")) {
			// A double wildcard covers the bare suffix and any depth: "**.net.lan" accepts
			// "net.lan" and "a.b.net.lan".
			return domainName.endsWith(hostname.substring(2)) || domainName.equals(hostname.substring(3));
		}
		if (hostname.startsWith("*.")) {
			if (!domainName.endsWith(hostname.substring(1)) && !domainName.equals(hostname.substring(2))) {
				return false;
			}
			// a single wildcard covers exactly one extra label, and grants no wildcard for any depth
			if (domainName.indexOf('.') != (domainName.length() - hostname.length() + 1) || domainName.startsWith("**.")) {
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	public boolean isValid(String domainName, long time) {
		return authorizes(domainName) && time >= validFrom && time < validFrom + validDuration;
	}
}
