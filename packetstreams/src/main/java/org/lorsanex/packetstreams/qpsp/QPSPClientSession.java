/*
 * Holds the client's half of a handshake and the session it yields, either built fresh or restored
 * from bytes produced by serialize. A fresh instance needs preInit to supply the server nonce and
 * public key before decryptInit or init use them. init then allocates local streams, builds the
 * QPSPSession and runs the queued whenEstablished listeners. serialize writes keys, nonces,
 * address and stream ranges in exactly the order the byte-array constructor reads them back, so
 * the two must change together.
 */
package org.lorsanex.packetstreams.qpsp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.lorsanex.packetstreams.ClientSession;
import org.lorsanex.packetstreams.Server;
import org.lorsanex.packetstreams.Session;
import org.lorsanex.packetstreams.SigningRootValidator;
import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoPrivateKey;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;

/**
 * Client side of a session with a server
 */
public class QPSPClientSession implements ClientSession {
	private final QPSPEndpoint endpoint;
	private final CryptoKeyPair keyPair;
	private final long clientNonce;
	public final String host;
	private final InetAddress address;
	private final int port;
	/**
	 * Listeners registered before init runs; whenEstablished calls later ones at once instead of
	 * adding them.
	 */
	private final List<Consumer<Session>> whenEstablished = new ArrayList<>();
	private final Server server;
	private final SigningRootValidator rootValidator;
	private final int keepaliveInterval;
	private final int maxKeepaliveInterval;
	
	private boolean established = false;
	private long serverNonce;
	private CryptoPublicKey serverKey;
	private QPSPSession session;
	
	/**
	 * Restores a session from serialize output; the reads must stay in the same order as the
	 * writes there, and the session is marked established without a new handshake.
	 */
	public QPSPClientSession(
			byte[] session,
			QPSPEndpoint endpoint,
			Server server,
			SigningRootValidator rootValidator,
			int keepaliveInterval,
			int maxKeepaliveInterval) throws IOException {
		this.endpoint = endpoint;
		this.server = server;
		this.rootValidator = rootValidator;
		this.keepaliveInterval = keepaliveInterval;
		this.maxKeepaliveInterval = maxKeepaliveInterval;
		
		BytesDataInput input = new BytesDataInput(session);
		CryptoPrivateKey privateKey = endpoint.crypto.decodePrivateKey(input.readByteArray());
		CryptoPublicKey publicKey = endpoint.crypto.decodePublicKey(input.readByteArray());
		this.keyPair = new CryptoKeyPair(privateKey, publicKey);
		this.serverKey = endpoint.crypto.decodePublicKey(input.readByteArray());
		this.clientNonce = input.readULong();
		this.serverNonce = input.readULong();
		
		this.host = input.readString();
		this.port = input.readVarUInt();
		long localFromStreamID = input.readVarULong();
		long localToStreamID = input.readVarULong();
		long remoteFromStreamID = input.readVarULong();
		long remoteToStreamID = input.readVarULong();
		long streamCounter = input.readVarULong();
		int maxPacketSize = input.readVarUInt();
		int maxBufferSize = input.readVarUInt();
		
		// Resolves the stored host name again, which may block or throw UnknownHostException, an
		// IOException.
		this.address = InetAddress.getByName(host);
		this.session = new QPSPSession(endpoint, address, port, localFromStreamID, localToStreamID, maxPacketSize,
				maxBufferSize, this.serverNonce, this.clientNonce, this.server, this.serverKey, this.keyPair);
		// The remote range and stream counter come from storage rather than from an INITIALIZED
		// frame.
		this.session.initFromStorage(remoteFromStreamID, remoteToStreamID, streamCounter);
		this.established = true;
	}
	
	public QPSPClientSession(
			QPSPEndpoint endpoint,
			Server server,
			String host,
			int port,
			CryptoKeyPair keyPair,
			long clientNonce,
			SigningRootValidator rootValidator, 
			int keepaliveInterval,
			int maxKeepaliveInterval) throws UnknownHostException {
		// Starts unestablished; serverNonce and serverKey stay unset until preInit.
		this.host = host;
		this.port = port;
		this.endpoint = endpoint;
		this.keyPair = keyPair;
		this.clientNonce = clientNonce;
		this.server = server;
		this.address = InetAddress.getByName(host);
		this.rootValidator = rootValidator;
		this.keepaliveInterval = keepaliveInterval;
		this.maxKeepaliveInterval = maxKeepaliveInterval;
	}
	
	public void preInit(long serverNonce, CryptoPublicKey publicKey) {
		this.serverNonce = serverNonce;
		this.serverKey = publicKey;
	}
	
	public boolean isValidSigningRoot(CryptoVerifyKey rootKey) {
		return rootValidator.isValid(rootKey);
	}
	
	public QPSPSession init(long remoteFromStreamID, long remoteToStreamID, int maxPacketSize, int maxBufferSize) {
		this.established = true;
		long localFromStreamID = endpoint.allocateStreams(server.getSessionStreamCount());
		// The local range spans four IDs per session stream; with a count of 8 and a start of
		// 1000, it ends at 1032.
		long localToStreamID = localFromStreamID + (server.getSessionStreamCount() * 4);
		QPSPSession result = new QPSPSession(endpoint, address, port, localFromStreamID, localToStreamID,
				maxPacketSize, maxBufferSize, this.serverNonce, this.clientNonce,
				server, this.serverKey, keyPair);
		// The remote range comes from the server's INITIALIZED data, and the keepalive settings go
		// to the session's client setup.
		result.initClient(remoteFromStreamID, remoteToStreamID, keepaliveInterval, maxKeepaliveInterval);
		this.session = result;
		
		// Listeners stay in the list after being called.
		for (Consumer<Session> listener : whenEstablished)
			listener.accept(result);
		
		return result;
	}

	@Override
	public void whenEstablished(Consumer<Session> listener) {
		// Before init, listeners are queued; after it, or after restoring from storage, they run
		// immediately with the current session.
		if (established)
			listener.accept(session);
		else
			whenEstablished.add(listener);
	}
	
	public byte[] decryptInit(byte[] init) throws CryptoDecryptionException {
		// Holds 24 bytes: clientNonce is written at offset 0, the value 1 at offset 8, and the
		// rest is left zero.
		byte[] nonce = new byte[24];
		QPSPSession.setLong(nonce, 0, clientNonce);
		QPSPSession.setLong(nonce, 8, 1);
		// Derived from the server's public key and the client's private key, so preInit must have
		// set serverKey first.
		CryptoSharedKey sharedKey = endpoint.crypto.createSharedKey(serverKey, keyPair.privateKey);
		return sharedKey.decrypt(nonce, init);
	}
	
	@Override
	public byte[] serialize() {
		// Before establishment there is no session to store, so an empty array is returned
		// instead.
		if(!established)
			return new byte[0];
		
		BytesDataOutput output = new BytesDataOutput();
		output.writeByteArray(keyPair.privateKey.encode());
		output.writeByteArray(keyPair.publicKey.encode());
		
		output.writeByteArray(serverKey.encode());
		output.writeULong(clientNonce);
		output.writeULong(serverNonce);
		
		output.writeString(host);
		output.writeVarUInt(port);
		output.writeVarULong(session.localFromStreamID);
		output.writeVarULong(session.localToStreamID);
		
		output.writeVarULong(session.remoteFromStreamID);
		output.writeVarULong(session.remoteToStreamID);
		// Saved so the restoring constructor can pass it to initFromStorage.
		output.writeVarULong(session.getRemoteStreamCounter());
		output.writeVarUInt(session.maxPacketSize);
		output.writeVarUInt(session.maxBufferSize);
		return output.toByteArray();
	}
}
