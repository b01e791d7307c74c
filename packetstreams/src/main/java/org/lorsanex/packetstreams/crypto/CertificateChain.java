/*
 * Binds a server public key to a hostname through a path of signed nodes rooted at rootKey.
 * rootKey signs the first node, each later node is signed by its predecessor's key, and signature
 * covers the hostname and server key under the last node's key. A chain is built from a root
 * signing key with an empty path, from ready parts, or read back in the field order that serialize
 * writes.
 */
package org.lorsanex.packetstreams.crypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;

public class CertificateChain {
	/**
	 * Root key "***".
	 */
	public final CryptoVerifyKey rootKey;
	
	/**
	 * Chain leading to the final server key
	 */
	public final List<CertificateChainNode> path;
	 
	/**
	 * Server key signed with the last node in path.verifyKey
	 */
	public final byte[] signature;
	
	public CertificateChain(CryptoSigningKey rootSigningKey, CryptoPublicKey publicKey, String hostname) {
		this.rootKey = rootSigningKey.getVerifyKey();
		this.path = Collections.emptyList();
		
		BytesDataOutput output = new BytesDataOutput();
		output.writeString(hostname);
		output.writeRawBytes(publicKey.encode());
		this.signature = rootSigningKey.sign(output.toByteArray());
	}
	
	public CertificateChain(CryptoVerifyKey rootKey, List<CertificateChainNode> path, byte[] signature) {
		this.rootKey = rootKey;
		this.path = path;
		this.signature = signature;
	}
	
	/**
	 * Keys and signatures are read at fixed lengths, so a chain round-trips through serialize only
	 * if encode() and sign() yield exactly those lengths.
	 */
	public CertificateChain(CryptoProvider crypto, BytesDataInput input) {
		this.rootKey = crypto.decodeVerifyKey(input.readRawBytes(CryptoProvider.VERIFY_KEY_LENGTH));
		int pathLength = input.readVarUInt();
		this.path = new ArrayList<>();
		for (int i = 0; i < pathLength; i++) {
			String domain = input.readString();
			CryptoVerifyKey verifyKey = crypto.decodeVerifyKey(input.readRawBytes(CryptoProvider.VERIFY_KEY_LENGTH));
			long validFrom = input.readVarULong();
			long validDuration = input.readVarULong();
			byte[] signature = input.readRawBytes(CryptoProvider.SIGNATURE_LENGTH);
			path.add(new CertificateChainNode(domain, verifyKey, validFrom, validDuration, signature));
		}
		
		this.signature = input.readRawBytes(CryptoProvider.SIGNATURE_LENGTH);
	}
	
	public boolean validate(String hostname, CryptoPublicKey serverPublicKey) {
		// The root pseudo-node's "***" authorizes any hostname, and its end, Long.MIN_VALUE + -1,
		// wraps to Long.MAX_VALUE, so its window spans the whole long range.
		CertificateChainNode previous = new CertificateChainNode("***", rootKey, Long.MIN_VALUE, -1, new byte[0]);
		for (CertificateChainNode node : path) {
			if (!node.validate(previous))
				return false;
			
			previous = node;
		}
		
		// Only the last node is checked against the clock, since validate already made each window
		// nest inside its parent's; with an empty path this is the root pseudo-node, so rootKey
		// itself must have signed the server key.
		if (!previous.isValid(hostname, System.currentTimeMillis()))
			return false;
		
		BytesDataOutput output = new BytesDataOutput();
		output.writeString(hostname);
		output.writeRawBytes(serverPublicKey.encode());
		
		return previous.verifyKey.verify(output.toByteArray(), signature);
	}
	
	public void serialize(BytesDataOutput output) {
		output.writeRawBytes(rootKey.encode());
		output.writeVarUInt(path.size());
		for (CertificateChainNode node : path) {
			output.writeString(node.hostname);
			output.writeRawBytes(node.verifyKey.encode());
			output.writeVarULong(node.validFrom);
			output.writeVarULong(node.validDuration);
			output.writeRawBytes(node.signature);
		}
		
		output.writeRawBytes(signature);
	}
}
