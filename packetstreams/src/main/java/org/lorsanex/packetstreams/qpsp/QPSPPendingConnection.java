/*
 * Holds a client's connection request through the handshake and turns it into a live
 * QPSPConnection. preInit stores the server's nonce and public key, which decryptInit and init
 * both use, so it must come first. decryptInit opens the server's INIT payload with the box key
 * shared between that server key and the client's private key. init builds the connection, queues
 * an INITIALIZED control frame with the local limits, and then tells the listener. forReconnection
 * copies the request for a recovery attempt.
 */
package org.lorsanex.packetstreams.qpsp;

import java.net.InetAddress;

import org.lorsanex.packetstreams.ConnectionListener;
import org.lorsanex.packetstreams.Server;
import org.lorsanex.packetstreams.SigningRootValidator;
import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoVerifyKey;
import org.lorsanex.packetstreams.io.BytesDataOutput;

/**
 * Client side of a connection whose handshake is under way.
 */
public class QPSPPendingConnection {
	private final QPSPEndpoint endpoint;
	private final Server server;
	public final String host;
	public final int port;
	public final CryptoKeyPair keyPair;
	public final long clientNonce;
	public final long connectionId;
	private final SigningRootValidator rootValidator;
	public final ConnectionListener listener;
	private final int keepaliveInterval;
	private final int maxKeepaliveInterval;
	private final boolean reconnection;

	/**
	 * Unset until preInit; init passes both to the new connection.
	 */
	private long serverNonce;
	private CryptoPublicKey serverKey;

	public QPSPPendingConnection(QPSPEndpoint endpoint, Server server, String host, int port, CryptoKeyPair keyPair, long clientNonce, long connectionId, SigningRootValidator rootValidator, ConnectionListener listener, int keepaliveInterval, int maxKeepaliveInterval) {
		this(endpoint, server, host, port, keyPair, clientNonce, connectionId, rootValidator, listener, keepaliveInterval, maxKeepaliveInterval, false);
	}

	/**
	 * Only forReconnection passes true; the public constructor passes false.
	 */
	private QPSPPendingConnection(QPSPEndpoint endpoint, Server server, String host, int port, CryptoKeyPair keyPair, long clientNonce, long connectionId, SigningRootValidator rootValidator, ConnectionListener listener, int keepaliveInterval, int maxKeepaliveInterval, boolean reconnection) {
		this.endpoint = endpoint;
		this.server = server;
		this.host = host;
		this.port = port;
		this.keyPair = keyPair;
		this.clientNonce = clientNonce;
		this.connectionId = connectionId;
		this.rootValidator = rootValidator;
		this.listener = listener;
		this.keepaliveInterval = keepaliveInterval;
		this.maxKeepaliveInterval = maxKeepaliveInterval;
		this.reconnection = reconnection;
	}

	/**
	 * The same request under a new connection id and nonce; its connection reports
	 * onConnectionRecovered instead of onConnected.
	 */
	public QPSPPendingConnection forReconnection(long connectionId, long clientNonce) {
		return new QPSPPendingConnection(endpoint, server, host, port, keyPair, clientNonce, connectionId, rootValidator, listener, keepaliveInterval, maxKeepaliveInterval, true);
	}

	public void preInit(long serverNonce, CryptoPublicKey serverKey) {
		this.serverNonce = serverNonce;
		this.serverKey = serverKey;
	}

	public boolean isValidSigningRoot(CryptoVerifyKey rootKey) {
		return rootValidator.isValid(rootKey);
	}

	/**
	 * Opens the INIT data that the server encrypted with nonce (client nonce, 1, 0).
	 */
	public byte[] decryptInit(byte[] init) throws CryptoDecryptionException {
		// A new array is all zero, so the nonce is the client nonce in bytes 0 to 7, the value 1
		// in bytes 8 to 15, and zeros in the rest.
		byte[] nonce = new byte[CryptoProvider.NONCE_BYTES];
		QPSPConnection.setLong(nonce, 0, clientNonce);
		QPSPConnection.setLong(nonce, 8, 1);
		// Throws CryptoDecryptionException unless the payload was sealed for this key pair under
		// the server key given to preInit.
		return endpoint.crypto.createSharedKey(serverKey, keyPair.privateKey).decrypt(nonce, init);
	}

	public QPSPConnection init(InetAddress address, int port, long remoteID, int maxPacketSize, int maxBufferSize) {
		QPSPConnection connection = new QPSPConnection(endpoint, address, port, connectionId, remoteID, maxPacketSize, maxBufferSize, serverNonce, clientNonce, server, false, serverKey, keyPair, this);
		connection.initClient(keepaliveInterval, maxKeepaliveInterval);

		BytesDataOutput output = new BytesDataOutput();
		// Tells the server this side's own packet and buffer limits, taken from the local Server.
		output.writeUByte(Constants.PACKET_INITIALIZED);
		output.writeVarUInt(server.getMaxPacketSize());
		output.writeVarUInt(server.getMaxBufferSize());
		FrameData initialized = new FrameData(QPSPConnection.CONTROL_PRIORITY, -1, output.toByteArray(), false, false);
		// The send is handed to runOnNetworkThread, and is queued before the listener learns of
		// the connection.
		connection.runOnNetworkThread(() -> connection.send(initialized, true));

		// onConnectionRecovered for a copy made by forReconnection, onConnected otherwise; either
		// way the listener gets the connection that init returns.
		if (reconnection)
			listener.onConnectionRecovered(connection);
		else
			listener.onConnected(connection);
		return connection;
	}
}
