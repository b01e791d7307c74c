/*
 * Sets up two QPSP endpoints and the callback classes the tests observe them with. The constructor
 * makes a root key and a server key pair with serverCrypto, certifies the server key for
 * "localhost", and registers a TestServer offering the echo service in host. start opens the
 * server endpoint and then the client endpoint, and connect blocks until the listener reports the
 * connection. Every callback pushes what it is told onto a BlockingQueue, which tests drain
 * through poll so that a missing event fails after TIMEOUT instead of hanging. close shuts the
 * client before the server and skips endpoints that were never started.
 */
package org.lorsanex.packetstreams.javacrypto;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.lorsanex.packetstreams.Connection;
import org.lorsanex.packetstreams.ConnectionListener;
import org.lorsanex.packetstreams.MultiServerHost;
import org.lorsanex.packetstreams.NetworkLogger;
import org.lorsanex.packetstreams.NullLogger;
import org.lorsanex.packetstreams.PacketHints;
import org.lorsanex.packetstreams.PacketStream;
import org.lorsanex.packetstreams.Server;
import org.lorsanex.packetstreams.Service;
import org.lorsanex.packetstreams.ServiceConnector;
import org.lorsanex.packetstreams.ServiceMeta;
import org.lorsanex.packetstreams.ServiceStream;
import org.lorsanex.packetstreams.crypto.CertificateChain;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.qpsp.QPSPEndpoint;
import org.lorsanex.packetstreams.qpsp.socket.InternalSocketPair;
import org.lorsanex.packetstreams.qpsp.socket.UDPSocket;

/**
 * A server endpoint and a client endpoint over an InternalSocketPair, with the caller-side
 * classes that a program hands in: a Server offering "echo", its Service, a connector, streams
 * and a listener that record what they are told.
 */
class Peers implements AutoCloseable {
	// long enough for the handshake on a lossy network, where a lost SETUP or INIT waits 5 s
	static final long TIMEOUT = 30;
	/**
	 * The default provider for both sides when no other is given.
	 */
	static final CryptoProvider CRYPTO = JavaCrypto.INSTANCE;

	/**
	 * Separate providers let one side run on another CryptoProvider; the root and server keys
	 * always come from serverCrypto.
	 */
	final CryptoProvider serverCrypto;
	final CryptoProvider clientCrypto;
	final CryptoSigningKey root;
	final CryptoKeyPair serverKeys;
	/**
	 * The ID is random for each Peers. ProtocolTest builds a stale copy that differs from this
	 * meta only in its last argument.
	 */
	final TestService echo = new TestService(new ServiceMeta(UUID.randomUUID(), 1, 5, bytes("echo v1")));
	final TestServer server;
	final MultiServerHost host = new MultiServerHost();
	final InternalSocketPair pair = new InternalSocketPair();
	final Listener listener = new Listener();
	QPSPEndpoint serverEndpoint;
	QPSPEndpoint clientEndpoint;

	Peers() {
		this(CRYPTO, CRYPTO);
	}

	Peers(CryptoProvider serverCrypto, CryptoProvider clientCrypto) {
		this.serverCrypto = serverCrypto;
		this.clientCrypto = clientCrypto;
		// Keys and certificate exist before start, so tests can read them or replace
		// server.certificate at any point.
		root = serverCrypto.generateSigningKey();
		serverKeys = serverCrypto.generateKeyPair();
		// The chain is made out for "localhost", the name connect asks for.
		server = new TestServer("localhost", serverKeys, new CertificateChain(root, serverKeys.publicKey, "localhost"));
		server.services.put("echo", echo);
		host.add(server);
	}

	Peers start(UDPSocket serverSocket, UDPSocket clientSocket, NetworkLogger serverLogger) throws SocketException {
		// The server endpoint is opened before the client endpoint exists.
		serverEndpoint = new QPSPEndpoint(serverSocket, serverLogger, host, serverCrypto);
		serverEndpoint.open();
		clientEndpoint = new QPSPEndpoint(clientSocket, NullLogger.INSTANCE, host, clientCrypto);
		clientEndpoint.open();
		return this;
	}

	Peers start() throws SocketException {
		// B is the server side and A the client side; ProtocolTest writes raw packets on getA as
		// if it were the client.
		return start(pair.getB(), pair.getA(), NullLogger.INSTANCE);
	}

	Connection connect() throws Exception {
		// Only a root whose encoded bytes equal this root's verify key is accepted; await fails
		// with "timed out" if no connection arrives within TIMEOUT.
		clientEndpoint.connect("localhost", key -> java.util.Arrays.equals(key.encode(), root.getVerifyKey().encode()), listener);
		return listener.await("connected");
	}

	@Override
	public void close() {
		// The null checks let close run after a start that never happened or failed partway.
		if (clientEndpoint != null)
			clientEndpoint.close();
		if (serverEndpoint != null)
			serverEndpoint.close();
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
		// poll returns null after TIMEOUT seconds, and assertNotNull turns that into a test
		// failure.
		T result = queue.poll(TIMEOUT, TimeUnit.SECONDS);
		assertNotNull(result, "timed out");
		return result;
	}

	static class TestServer implements Server {
		final String name;
		final CryptoKeyPair keys;
		/**
		 * Not final, so a test can swap the certificate while the endpoints are running.
		 */
		CertificateChain certificate;
		/**
		 * getService returns null for any name not put here.
		 */
		final Map<String, Service> services = new HashMap<>();

		TestServer(String name, CryptoKeyPair keys, CertificateChain certificate) {
			this.name = name;
			this.keys = keys;
			this.certificate = certificate;
		}

		public String getDomainName() { return name; }
		public Service getService(String servicename) { return services.get(servicename); }
		public CryptoKeyPair getKeyPair() { return keys; }
		public CertificateChain getCertificate() { return certificate; }
		public int getMaxStreams() { return 16; }
		public int getMaxPacketSize() { return 1024; }
		public int getMaxBufferSize() { return 65536; }
	}

	static class TestService implements Service {
		final ServiceMeta meta;
		final BlockingQueue<TestStream> opened = new LinkedBlockingQueue<>();
		final BlockingQueue<String> startData = new LinkedBlockingQueue<>();

		TestService(ServiceMeta meta) {
			this.meta = meta;
		}

		public ServiceMeta getMeta() { return meta; }

		public ServiceStream open(PacketStream stream, byte[] data) {
			TestStream result = new TestStream(stream);
			// Start data is recorded before the stream, so a test that has polled opened will find
			// startData already filled.
			startData.add(new String(data, StandardCharsets.UTF_8));
			opened.add(result);
			return result;
		}
	}

	static class TestConnector implements ServiceConnector {
		final BlockingQueue<ServiceMeta> metas = new LinkedBlockingQueue<>();
		final BlockingQueue<ServiceMeta> updatedMetas = new LinkedBlockingQueue<>();
		final BlockingQueue<TestStream> connected = new LinkedBlockingQueue<>();

		public byte[] connect(ServiceMeta meta) {
			metas.add(meta);
			// The server receives this as the start data when the stream opens with a first
			// connect.
			return bytes("start");
		}

		public byte[] connectWithUpdatedMeta(ServiceMeta meta) {
			updatedMetas.add(meta);
			// Returned when the server answers with newer meta, and it arrives as the start data
			// instead of "start".
			return bytes("restart");
		}

		public ServiceStream onConnected(PacketStream stream) {
			TestStream result = new TestStream(stream);
			connected.add(result);
			return result;
		}
	}

	static class TestStream implements ServiceStream {
		final PacketStream stream;
		final Queue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
		final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

		TestStream(PacketStream stream) {
			this.stream = stream;
		}

		void send(byte[] data) {
			// Queued before resume, so the stream finds the data when it next calls next.
			outgoing.add(data);
			stream.resume();
		}

		void send(String text) {
			send(bytes(text));
		}

		/**
		 * Blocks for up to TIMEOUT and decodes the bytes as UTF-8.
		 */
		String receive() throws InterruptedException {
			return new String(poll(received), StandardCharsets.UTF_8);
		}

		/**
		 * Returns null once nothing is queued.
		 */
		public byte[] next(PacketHints hints) { return outgoing.poll(); }
		public void onConnected() { }
		public void onReceived(byte[] data) { received.add(data); }
		public void onConnectionClosed(int reason, byte[] data) {
			// Records, for example, reason 42 with data "bye" as "42:bye", and an empty payload as
			// "42:".
			closed.add(reason + ":" + new String(data, StandardCharsets.UTF_8));
		}
	}

	static class Listener implements ConnectionListener {
		/**
		 * Only the constructor adds keys, so callbacks and tests only read this map.
		 */
		final Map<String, BlockingQueue<Connection>> events = new HashMap<>();
		/**
		 * Copy-on-write, so a test can read it while callbacks append.
		 */
		final CopyOnWriteArrayList<String> order = new CopyOnWriteArrayList<>();

		Listener() {
			// These four names are the only ones with a queue; any other name passed to await or
			// on finds null.
			for (String event : new String[] { "connected", "lost", "recovered", "closed" })
				events.put(event, new LinkedBlockingQueue<>());
		}

		Connection await(String event) throws InterruptedException {
			return poll(events.get(event));
		}

		private void on(String event, Connection connection) {
			// The order is appended before the event is queued, so a test that has awaited an
			// event already sees it in order.
			order.add(event);
			events.get(event).add(connection);
		}

		public void onConnected(Connection connection) { on("connected", connection); }
		public void onConnectionLost(Connection connection) { on("lost", connection); }
		public void onConnectionRecovered(Connection connection) { on("recovered", connection); }
		public void onConnectionClosed(Connection connection) { on("closed", connection); }
	}
}
