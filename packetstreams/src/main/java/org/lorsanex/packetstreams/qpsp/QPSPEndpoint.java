/*
 * Runs QPSP over one UDP socket shared by its connections. A Receptor thread reads datagrams, and
 * onReceived routes each one by its leading connection ID to feedback, setup or init handling, or
 * to an established connection. As a client, connect sends a SETUP, resends it from a timer and
 * keeps a pending entry until handleInit decrypts and checks the server's INIT and registers the
 * connection. As a server, handleSetup creates one connection per distinct SETUP and answers with
 * INIT, and onClosed removes a connection from every map. Local IDs are even, so the low bit of an
 * incoming ID marks lossy traffic, and open or resume must run before anything is received.
 */
package org.lorsanex.packetstreams.qpsp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.lorsanex.packetstreams.ConnectionListener;
import org.lorsanex.packetstreams.ConnectionRequest;
import org.lorsanex.packetstreams.EmptyHost;
import org.lorsanex.packetstreams.EmptyServer;
import org.lorsanex.packetstreams.Host;
import org.lorsanex.packetstreams.NetworkLogger;
import org.lorsanex.packetstreams.NullLogger;
import org.lorsanex.packetstreams.Server;
import org.lorsanex.packetstreams.SigningRootValidator;
import org.lorsanex.packetstreams.crypto.CertificateChain;
import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.socket.PureUDPSocket;
import org.lorsanex.packetstreams.qpsp.socket.UDPSocket;

public class QPSPEndpoint {
	/**
	 * Milliseconds, used as both the first delay and the period of each SetupPacket task, so a
	 * SETUP is resent every 5 s until an INIT or close(request) cancels it.
	 */
	private static final int SETUP_TIMEOUT = 5000;

	public final CryptoProvider crypto;
	private final Host host;
	private final UDPSocket socket;
	public final NetworkLogger logger;
	/**
	 * Written by pause, close and resume on caller threads and read by the Receptor loop, hence
	 * volatile.
	 */
	private volatile boolean closed = false;

	/**
	 * Source of client nonces in connect and handleFeedback, and of server nonces in handleSetup.
	 */
	private final Random random = new SecureRandom();
	/**
	 * Keyed by the even local ID. It is a concurrent map because pause, resume and close iterate
	 * it without holding the endpoint lock, while the other maps below are only used from
	 * synchronized methods.
	 */
	private final Map<Long, QPSPConnection> connectionsByID = new ConcurrentHashMap<>();
	/**
	 * Client side: attempts waiting for their INIT, keyed by local connection ID; handleInit
	 * removes the entry on the first INIT.
	 */
	private final Map<Long, QPSPPendingConnection> pendingConnections = new HashMap<>();
	/**
	 * Server side: lets a retransmitted SETUP with identical contents reach the existing
	 * connection instead of creating a second one.
	 */
	private final Map<SessionKey, QPSPConnection> connectionsByKey = new HashMap<>();
	/**
	 * Reverse index so onClosed can find and drop a closed connection's connectionsByKey entry.
	 */
	private final Map<Long, SessionKey> sessionKeysByID = new HashMap<>();

	/**
	 * One background thread runs every SetupPacket; once cancelled in close, the Timer accepts no
	 * new tasks, so connect cannot be used after close.
	 */
	private final Timer setupRetransmitTimer = new Timer();
	private final List<SetupPacket> setups = new ArrayList<>();
	/**
	 * Starts at 4 and grows by 2 (4, 6, 8, ...), keeping every allocated ID even and above the
	 * reserved IDs 1 to 3.
	 */
	private long connectionCounter = 4;

	/**
	 * Local IDs of connections closed because of reconnect feedback; used to ignore repeated
	 * feedback for them and to stop onClosed from reporting them as closed.
	 */
	private final HashSet<Long> reconnected = new HashSet<>();

	/**
	 * Handles returned to callers of connect, each mapped to its retransmit task so close(request)
	 * can stop it.
	 */
	private final List<QPSPConnectionRequest> connectionRequests = new ArrayList<>();
	private final Map<QPSPConnectionRequest, SetupPacket> setupPacketByConnectionRequest = new HashMap<>();

	/**
	 * Stores the socket without opening it; call open or resume before sending or receiving.
	 */
	public QPSPEndpoint(UDPSocket socket, NetworkLogger logger, Host host, CryptoProvider crypto) {
		this.host = host;
		this.logger = logger;
		this.crypto = crypto;

		this.socket = socket;
	}

	/**
	 * Passes 1200 as the socket port.
	 */
	public QPSPEndpoint(CryptoProvider crypto) {
		this(1200, EmptyHost.INSTANCE, crypto);
	}

	public QPSPEndpoint(Host host, CryptoProvider crypto) {
		this(1200, host, crypto);
	}

	public QPSPEndpoint(int port, CryptoProvider crypto) {
		this(port, EmptyHost.INSTANCE, crypto);
	}

	/**
	 * Wraps a PureUDPSocket on the given port and uses NullLogger.
	 */
	public QPSPEndpoint(int port, Host host, CryptoProvider crypto) {
		this(new PureUDPSocket(port), NullLogger.INSTANCE, host, crypto);
	}

	public void open() throws SocketException {
		this.resume();
	}

	/**
	 * Each call starts a fresh Receptor thread. If socket.open throws, the error is logged and
	 * rethrown before the flag is cleared or any connection is resumed.
	 */
	public void resume() throws SocketException {
		try {
			socket.open();
			// Must be cleared before the Receptor starts, otherwise its loop condition fails at
			// once and the thread exits.
			closed = false;

			new Receptor().start();

			for (QPSPConnection connection : connectionsByID.values()) {
				connection.resume();
			}
		} catch (SocketException ex) {
			logger.log(NetworkLogger.CATEGORY_SETUP, 0, -1, ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Connections are paused rather than closed, so a later resume can continue them; the setup
	 * timer keeps running.
	 */
	public void pause() {
		closed = true;

		for (QPSPConnection connection : connectionsByID.values()) {
			connection.pause();
		}

		// Closing the socket unblocks the Receptor's receive, which it treats as a normal exit
		// when the message is "socket closed".
		socket.close();
	}

	public void close() {
		closed = true;

		for (QPSPConnection connection : connectionsByID.values()) {
			connection.close(Constants.CLOSE_SERVER_CLOSING);
		}

		// Stops all pending SETUP retransmissions at once.
		setupRetransmitTimer.cancel();
		socket.close();
	}

	/**
	 * Defaults: port 1200, an EmptyServer holding a fresh key pair, and keepalive arguments 20000
	 * and 120000.
	 */
	public ConnectionRequest connect(String host, SigningRootValidator rootValidator, ConnectionListener listener) throws IOException {
		return this.connect(host, 1200, new EmptyServer(crypto.generateKeyPair()), rootValidator, listener, 20000, 120000);
	}

	/**
	 * Synchronized so concurrent callers draw distinct connection IDs and share the maps safely
	 * with the receive path.
	 */
	public synchronized ConnectionRequest connect(String host, int port, Server local, SigningRootValidator rootValidator, ConnectionListener listener, int keepaliveInterval, int maxKeepaliveInterval) throws IOException {
		long clientNonce = random.nextLong();
		long connectionId = connectionCounter;
		connectionCounter += 2;

		QPSPPendingConnection result = new QPSPPendingConnection(this, local, host, port, local.getKeyPair(), clientNonce, connectionId, rootValidator, listener, keepaliveInterval, maxKeepaliveInterval);
		return this.connect(result);
	}

	/**
	 * Shared by first connections and by reconnections from handleFeedback; both reach it while
	 * holding the endpoint lock.
	 */
	private ConnectionRequest connect(QPSPPendingConnection request) throws IOException {
		BytesDataOutput output = new BytesDataOutput();
		// The field order here must match the reads in handleSetup: nonce, connection ID, version,
		// flags, domain name, raw public key.
		output.writeVarULong(Constants.CONNECTION_SETUP);
		output.writeULong(request.clientNonce);
		output.writeVarULong(request.connectionId);
		output.writeVarUInt(Constants.VERSION); //protocol version
		output.writeVarUInt(0); //protocol flags
		output.writeString(request.host); //domain name
		output.writeRawBytes(request.keyPair.publicKey.encode()); //client public key

		byte[] packetData = output.toByteArray();
		DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
		// Resolving the host can fail with an IOException before any state is registered, so a bad
		// host name leaves no pending entry or timer task.
		packet.setAddress(InetAddress.getByName(request.host));
		packet.setPort(request.port);

		SetupPacket setup = new SetupPacket(packet, request.connectionId);
		setups.add(setup);
		// The first resend happens 5000 ms after this initial send, then every 5000 ms after that.
		setupRetransmitTimer.scheduleAtFixedRate(setup, SETUP_TIMEOUT, SETUP_TIMEOUT);
		pendingConnections.put(request.connectionId, request);
		socket.send(packet);

		// The caller gets this handle rather than the connection, which handleInit builds later.
		QPSPConnectionRequest standing = new QPSPConnectionRequest(this, request.listener);
		connectionRequests.add(standing);
		setupPacketByConnectionRequest.put(standing, setup);

		return standing;
	}

	/**
	 * An unknown or already closed request gives null from the map, and the list removal then does
	 * nothing.
	 */
	public synchronized void close(QPSPConnectionRequest connection) {
		SetupPacket setup = setupPacketByConnectionRequest.remove(connection);
		if (setup != null) {
			setup.cancel();
		}

		connectionRequests.remove(connection);
	}

	/**
	 * Resends one prepared SETUP datagram; handleInit finds it through connectionId.
	 */
	private class SetupPacket extends TimerTask {
		private final DatagramPacket packet;
		private final long connectionId;

		public SetupPacket(DatagramPacket packet, long connectionId) {
			this.packet = packet;
			this.connectionId = connectionId;
		}

		@Override
		public void run() {
			// IOException is swallowed so this task keeps running on later periods, because an
			// exception escaping a TimerTask ends the Timer thread and every other task on it.
			try {
				logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, 0, -1, "Retransmitting SETUP");
				socket.send(packet);
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Sends to the connection's current remote address and port, which handleSetup may update
	 * through setRemote.
	 */
	public void send(QPSPConnection connection, byte[] packetData) throws IOException {
		DatagramPacket packet = new DatagramPacket(packetData, packetData.length, connection.remoteAddress, connection.remotePort);
		socket.send(packet);
	}

	/**
	 * Reads datagrams until the closed flag is set; a null from receive is skipped.
	 */
	private class Receptor extends Thread {
		@Override
		public void run() {
			try {
				while (!closed) {
					DatagramPacket packet = socket.receive();
					if (packet != null) {
						// A RuntimeException while parsing drops only that datagram, so one
						// malformed packet cannot end the receive loop.
						try {
							onReceived(packet);
						} catch (RuntimeException ex) {
							logger.log(NetworkLogger.CATEGORY_STREAMS, 0, -1, "Dropped malformed packet: " + ex);
						}
					}
				}
			} catch (SocketException ex) {
				// This message is the one expected when pause or close closes the socket under a
				// blocked receive, so the thread just returns.
				if (ex.getMessage().equals("socket closed")) {
					return;
				}
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized, so packet handling never overlaps connect, close(request) or onClosed on the
	 * shared maps.
	 */
	private synchronized void onReceived(DatagramPacket packet) throws IOException {
		byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getLength());
		BytesDataInput input = new BytesDataInput(data);

		// Every datagram starts with a variable-length connection ID that selects the handler.
		long connectionID = input.readVarULong();
		if (connectionID == Constants.CONNECTION_FEEDBACK) {
			handleFeedback(packet, input);
		} else if (connectionID == Constants.CONNECTION_SETUP) {
			this.handleSetup(packet, input);
		} else if (connectionID == Constants.CONNECTION_INIT) {
			this.handleInit(packet, input);
		} else {
			// The low bit is cleared for lookup and kept as the lossy flag: ID 7 reaches
			// connection 6 as lossy, and ID 6 reaches it as not lossy.
			QPSPConnection connection = connectionsByID.get(connectionID & ~1L);
			if (connection == null) {
				logger.log(NetworkLogger.CATEGORY_STREAMS, connectionID, -1, "Connection doesn't exist");
				// The peer's handleFeedback finds the connection by this ID, and because 0x11
				// carries bit 0 it takes the reconnect path.
				this.sendFeedback(packet.getAddress(), packet.getPort(), Constants.FEEDBACK_UNKNOWN_CONNECTION, connectionID);
			} else {
				boolean lossy = (connectionID & 1) > 0;
				connection.onReceived(packet.getAddress(), packet.getPort(), input, lossy);
			}
		}
	}

	/**
	 * Feedback names the peer's ID rather than ours, so this scans for a matching remote ID,
	 * address and port and returns the first match, or null if none matches.
	 */
	private QPSPConnection findConnectionFromIPAndID(InetAddress address, int port, long remoteID) {
		for (QPSPConnection connection : connectionsByID.values()) {
			if ((connection.remoteID == remoteID) && (connection.remoteAddress.equals(address)) && (connection.remotePort == port)) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * The reconnect bit is checked first, so a type with both bits set (3) reconnects and does not
	 * take the plain close branch.
	 */
	private void handleFeedback(DatagramPacket packet, BytesDataInput input) {
		int type = input.readVarUInt();
		long connectionID = input.readVarULong();

		QPSPConnection connection = this.findConnectionFromIPAndID(packet.getAddress(), packet.getPort(), connectionID);
		if (connection == null) {
			logger.log(NetworkLogger.CATEGORY_SETUP, 0, 0, "FEEDBACK with unknown connection");
			return;
		}

		if ((type & Constants.FEEDBACK_FLAG_RECONNECT) > 0) {
			// Only the first reconnect feedback per connection acts, since a peer may answer
			// several datagrams with UNKNOWN_CONNECTION.
			if (reconnected.contains(connection.localID)) {
				return;
			}

			// Added before close so that onClosed, when it runs for this connection, skips the
			// onConnectionClosed callback.
			reconnected.add(connection.localID);
			connection.close(Constants.CLOSE_SESSION_CLOSED);

			// Only client-side connections carry a request; server-side ones are built with a null
			// request and are just closed. The retry reuses the request with a fresh even ID and a
			// new nonce.
			if (connection.request != null) {
				connection.request.listener.onConnectionLost(connection);
				try {
					long newID = connectionCounter;
					connectionCounter += 2;
					this.connect(connection.request.forReconnection(newID, random.nextLong()));
				} catch (IOException ex) {
					logger.log(NetworkLogger.CATEGORY_SETUP, connection.localID, -1, "Reconnection failed: " + ex.getMessage());
				}
			}
		} else if ((type & Constants.FEEDBACK_FLAG_CLOSE) > 0) {
			// Reached only when bit 0 is clear and bit 1 is set.
			connection.close(Constants.CLOSE_SESSION_CLOSED);
		}
	}

	/**
	 * Reads the fields in the order connect writes them.
	 */
	private void handleSetup(DatagramPacket packet, BytesDataInput input) {
		long clientNonce = input.readULong();
		long remoteConnectionID = input.readVarULong();
		int protocolVersion = input.readVarUInt();

		// SETUPs with any other version, and (below) domains the host has no server for, are
		// dropped without a reply.
		if (protocolVersion != Constants.VERSION) {
			return; //TODO: Better error mechanism for non-handshakes
		}

		int protocolFlags = input.readUByte();
		byte[] domainNameBytes = input.readByteArray();
		String domainName = new String(domainNameBytes, StandardCharsets.UTF_8);
		byte[] clientPublicKey = input.readRawBytes(CryptoProvider.PUBLIC_KEY_BYTES);
		logger.log(NetworkLogger.CATEGORY_SETUP, Constants.CONNECTION_SETUP, -1, "Received SETUP " + domainName);

		// Built from every SETUP field, so only a byte-identical retransmission matches an
		// existing connection.
		SessionKey key = new SessionKey(clientNonce, protocolVersion, protocolFlags, domainNameBytes, clientPublicKey);
		if (connectionsByKey.containsKey(key)) {
			QPSPConnection connection = connectionsByKey.get(key);
			// The remote endpoint is updated to the latest sender before INIT is resent, which
			// covers both a lost INIT and a client whose address or port changed.
			connection.setRemote(packet.getAddress(), packet.getPort());
			connection.sendInit();
			return;
		}

		Server server = host.getServer(domainName);
		if (server == null) {
			return; //TODO: more error methods
		}

		// Next even local ID.
		long connectionID = connectionCounter;
		connectionCounter += 2;

		// The request argument is null, which keeps this server-side connection out of
		// reconnection in handleFeedback and out of listener callbacks in onClosed.
		QPSPConnection connection = new QPSPConnection(this, packet.getAddress(), packet.getPort(), connectionID, remoteConnectionID, 1024, 4096, clientNonce, random.nextLong(), server, true, crypto.decodePublicKey(clientPublicKey), server.getKeyPair(), null);
		// Registered in all three maps before INIT goes out; onClosed removes it from each.
		connectionsByID.put(connectionID, connection);
		connectionsByKey.put(key, connection);
		sessionKeysByID.put(connectionID, key);
		connection.sendInit();
	}

	/**
	 * Plaintext header: our connection ID echoed back, server nonce, version (read and ignored)
	 * and the server's raw public key, followed by an encrypted block.
	 */
	private void handleInit(DatagramPacket packet, BytesDataInput input) {
		logger.log(NetworkLogger.CATEGORY_SETUP, Constants.CONNECTION_INIT, -1, "Received INIT");
		long connectionId = input.readVarULong();
		long serverNonce = input.readULong();
		input.readVarUInt(); //protocol version
		CryptoPublicKey serverPublicKey = crypto.decodePublicKey(input.readRawBytes(CryptoProvider.PUBLIC_KEY_BYTES));

		// Retransmission stops as soon as an INIT names this ID, even when no pending entry is
		// left below.
		SetupPacket setup = null;
		for (SetupPacket p : setups) {
			if (p.connectionId == connectionId) {
				setup = p;
			}
		}
		if (setup != null) {
			setup.cancel();
			setups.remove(setup);
		}

		// Removing rather than reading makes a duplicate INIT return here instead of building a
		// second connection.
		QPSPPendingConnection pending = pendingConnections.remove(connectionId);
		if (pending == null) {
			return;
		}

		pending.preInit(serverNonce, serverPublicKey);

		try {
			// Decrypted layout: an ignored varuint, the certificate chain, the remote stream ID,
			// another ignored varuint, then max packet size and max buffer size.
			byte[] decrypted = pending.decryptInit(input.readByteArray());
			BytesDataInput decryptedInput = new BytesDataInput(decrypted);

			decryptedInput.readVarUInt();
			CertificateChain certificate = new CertificateChain(crypto, decryptedInput);
			long remoteStreamID = decryptedInput.readVarULong();
			decryptedInput.readVarUInt();
			int maxPacketSize = decryptedInput.readVarUInt();
			int maxBufferSize = decryptedInput.readVarUInt();

			// Both checks return silently, and with the pending entry already gone, later INITs
			// for this ID also end at the null check.
			if (!pending.isValidSigningRoot(certificate.rootKey)) {
				return; //TODO: ERROR
			}

			if (!certificate.validate(pending.host, serverPublicKey)) {
				return; //TODO: ERROR
			}

			// The connection is registered under its local ID only after the signing root and the
			// certificate chain both pass.
			QPSPConnection connection = pending.init(packet.getAddress(), packet.getPort(), remoteStreamID, maxPacketSize, maxBufferSize);
			this.connectionsByID.put(connection.localID, connection);
		} catch (CryptoDecryptionException ex) {
			// Decryption failure is only logged; the pending entry was already removed above.
			logger.log(NetworkLogger.CATEGORY_SETUP, -1, -1, "Crypto exception on INIT packet");
		}
	}

	void sendFeedback(InetAddress address, int port, int type, long connectionID) {
		BytesDataOutput output = new BytesDataOutput();
		output.writeVarULong(Constants.CONNECTION_FEEDBACK);
		output.writeVarUInt(type);
		// ~1 widens to a long with every bit set except bit 0, so the lossy bit is cleared: 7
		// becomes 6.
		output.writeVarULong(connectionID & ~1);

		byte[] packetData = output.toByteArray();
		// Send failures are printed and otherwise ignored.
		try {
			DatagramPacket packet = new DatagramPacket(packetData, packetData.length, address, port);
			socket.send(packet);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removing the session key means a later SETUP with the same contents creates a new
	 * connection. Only client connections that were not closed for reconnection notify their
	 * listener.
	 */
	synchronized void onClosed(QPSPConnection connection) {
		this.connectionsByID.remove(connection.localID);
		if (sessionKeysByID.containsKey(connection.localID)) {
			SessionKey key = this.sessionKeysByID.remove(connection.localID);
			this.connectionsByKey.remove(key);
		}
		if (connection.request != null && !reconnected.contains(connection.localID)) {
			connection.request.listener.onConnectionClosed(connection);
		}
	}

	/**
	 * SETUP contents used as a map key, compared by value with byte arrays compared by content.
	 * The arrays are stored by reference and must not change while the key is in a map.
	 */
	private final static class SessionKey {
		private final long clientNonce;
		private final int protocolVersion;
		private final int protocolFlags;
		private final byte[] domainName;
		private final byte[] clientPublicKey;

		public SessionKey(long clientNonce, int protocolVersion, int protocolFlags, byte[] domainName, byte[] clientPublicKey) {
			this.clientNonce = clientNonce;
			this.protocolVersion = protocolVersion;
			this.protocolFlags = protocolFlags;
			this.domainName = domainName;
			this.clientPublicKey = clientPublicKey;
		}

		@Override
		public int hashCode() {
			int hash = 3;
			// Folds the 64-bit nonce into an int by XORing its high and low halves.
			hash = 97 * hash + (int) (this.clientNonce ^ (this.clientNonce >>> 32));
			hash = 97 * hash + this.protocolVersion;
			hash = 97 * hash + this.protocolFlags;
			hash = 97 * hash + Arrays.hashCode(this.domainName);
			hash = 97 * hash + Arrays.hashCode(this.clientPublicKey);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			final SessionKey other = (SessionKey) obj;
			if (this.clientNonce != other.clientNonce) {
				return false;
			}
			if (this.protocolVersion != other.protocolVersion) {
				return false;
			}
			if (this.protocolFlags != other.protocolFlags) {
				return false;
			}
			if (!Arrays.equals(this.domainName, other.domainName)) {
				return false;
			}
			return Arrays.equals(this.clientPublicKey, other.clientPublicKey);
		}
	}
}
