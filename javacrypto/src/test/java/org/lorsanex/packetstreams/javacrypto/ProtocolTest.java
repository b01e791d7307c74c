/*
 * Drives QPSPEndpoint with JavaCrypto from connection setup through service opening, transfer and
 * shutdown. Each test builds Peers over an in-memory socket pair, real loopback UDP, a socket that
 * fails one send, or a simulated lossy network, then connects and opens "echo" through a
 * TestConnector. Results are read from the recording queues in Peers, so a lost event fails after
 * Peers.TIMEOUT. try-with-resources closes both endpoints even when an assertion fails.
 */
package org.lorsanex.packetstreams.javacrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.lorsanex.packetstreams.Connection;
import org.lorsanex.packetstreams.EmptyServer;
import org.lorsanex.packetstreams.NullLogger;
import org.lorsanex.packetstreams.ServiceMeta;
import org.lorsanex.packetstreams.crypto.CertificateChain;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPEndpoint;
import org.lorsanex.packetstreams.qpsp.QPSPStream;
import org.lorsanex.packetstreams.qpsp.socket.BadNetworkSimulator;
import org.lorsanex.packetstreams.qpsp.socket.InternalSocket;
import org.lorsanex.packetstreams.qpsp.socket.PureUDPSocket;
import org.lorsanex.packetstreams.javacrypto.Peers.TestConnector;
import org.lorsanex.packetstreams.javacrypto.Peers.TestStream;

/**
 * The protocol's jobs, end to end through QPSPEndpoint with JavaCrypto.
 */
class ProtocolTest {
	/**
	 * Sends count messages each way at once; each side receives them in order.
	 */
	private static void exchange(TestStream client, TestStream server, int count) throws InterruptedException {
		// Every message is sent in both directions before any is read, so both flows are in flight
		// at once.
		for (int i = 0; i < count; i++) {
			client.send("up " + i);
			server.send("down " + i);
		}
		// Reordered, duplicated or missing messages fail the equality check or time out.
		for (int i = 0; i < count; i++) {
			assertEquals("up " + i, server.receive());
			assertEquals("down " + i, client.receive());
		}
	}

	@Test
	void connectsAndOpensServiceWithMetaFirst() throws Exception {
		try (Peers peers = new Peers().start()) {
			// a truncated SETUP leaves the server receiving
			InternalSocket raw = peers.pair.getA();
			raw.open();
			// The packet holds only the setup type byte.
			raw.send(new DatagramPacket(new byte[] { Constants.CONNECTION_SETUP }, 1));
			Connection connection = peers.connect();
			// The key the connection reports must be the server's own public key.
			assertArrayEquals(peers.serverKeys.publicKey.encode(), connection.getRemoteKey().encode());

			TestConnector connector = new TestConnector();
			// Opening without meta makes the server send its meta first; connector.connect sees it
			// and returns "start".
			connection.open("echo", connector);
			// Checksums are compared because the meta arrives as a separate object.
			assertEquals(peers.echo.meta.checksum(), Peers.poll(connector.metas).checksum());
			TestStream client = Peers.poll(connector.connected);
			TestStream server = Peers.poll(peers.echo.opened);
			assertEquals("start", Peers.poll(peers.echo.startData));

			exchange(client, server, 5);

			peers.clientEndpoint.close();
			assertEquals(connection, peers.listener.await("closed"));
			// The empty text after the colon shows the close carries no data.
			assertEquals(Constants.CLOSE_SERVER_CLOSING + ":", Peers.poll(client.closed));
		}
	}

	@Test
	void worksOverLoopbackUdp() throws Exception {
		int port;
		// A free port number is borrowed from the system and released before the server binds it.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		Peers peers = new Peers();
		try (peers) {
			peers.start(new PureUDPSocket(port), new PureUDPSocket(0), NullLogger.INSTANCE);
			// Connects to an explicit port and accepts any root.
			peers.clientEndpoint.connect("localhost", port, new EmptyServer(Peers.CRYPTO.generateKeyPair()), key -> true, peers.listener, 20000, 120000);
			TestConnector connector = new TestConnector();
			peers.listener.await("connected").open("echo", connector);
			Peers.poll(connector.connected).send("over udp");
			TestStream server = Peers.poll(peers.echo.opened);
			assertEquals("over udp", server.receive());

			// a packet that fails to decrypt leaves the connection with its peer
			QPSPConnection connection = ((QPSPStream) server.stream).connection;
			int clientPort = connection.remotePort;
			try (DatagramSocket forger = new DatagramSocket(0)) {
				forger.setSoTimeout((int) Peers.TIMEOUT * 1000);
				// A 40-byte packet, all zero except the first byte, which holds the low 8 bits of
				// connection.localID.
				byte[] forged = new byte[40];
				forged[0] = (byte) connection.localID;
				forger.send(new DatagramPacket(forged, forged.length, InetAddress.getLoopbackAddress(), port));
				// receive throws SocketTimeoutException unless the server answers the forged
				// packet within TIMEOUT.
				forger.receive(new DatagramPacket(new byte[64], 64));
			}
			// The connection still points at the client's port and has not moved to the forger's.
			assertEquals(clientPort, connection.remotePort);

			QPSPEndpoint second = new QPSPEndpoint(new PureUDPSocket(port), NullLogger.INSTANCE, peers.host, Peers.CRYPTO);
			// The port is still bound by serverEndpoint, so a second bind fails.
			assertThrows(SocketException.class, second::open);
		}
	}

	@Test
	void refusesUntrustedRootAndCertificateForAnotherName() throws Exception {
		try (Peers peers = new Peers().start()) {
			CountDownLatch asked = new CountDownLatch(1);
			// This callback refuses every root; the test only checks that it was asked.
			peers.clientEndpoint.connect("localhost", key -> {
				asked.countDown();
				return false;
			}, peers.listener);
			assertTrue(asked.await(Peers.TIMEOUT, TimeUnit.SECONDS));

			// The root is trusted but the chain names "elsewhere", so the name check is what
			// refuses the connection.
			peers.server.certificate = new CertificateChain(peers.root, peers.serverKeys.publicKey, "elsewhere");
			CountDownLatch trusted = new CountDownLatch(1);
			peers.clientEndpoint.connect("localhost", key -> {
				trusted.countDown();
				return true;
			}, peers.listener);
			assertTrue(trusted.await(Peers.TIMEOUT, TimeUnit.SECONDS));
			// onConnected would follow the validation at once, on the same thread
			assertNull(peers.listener.events.get("connected").poll(300, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	void quickOpenWithCurrentMetaStartsWithoutExchange() throws Exception {
		try (Peers peers = new Peers().start()) {
			TestConnector connector = new TestConnector();
			// Opening with the current meta skips the meta exchange; start data still comes from
			// connect.
			peers.connect().open("echo", peers.echo.meta, connector);
			TestStream server = Peers.poll(peers.echo.opened);
			assertEquals("start", Peers.poll(peers.echo.startData));
			Peers.poll(connector.connected).send("quick");
			assertEquals("quick", server.receive());
			assertTrue(connector.updatedMetas.isEmpty());
		}
	}

	@Test
	void quickOpenWithStaleMetaGetsCurrentMetaAndStarts() throws Exception {
		try (Peers peers = new Peers().start()) {
			TestConnector connector = new TestConnector();
			// Same ID and numbers as the current meta but different bytes, so the checksum
			// differs; the server sends its current meta to connectWithUpdatedMeta, whose
			// "restart" becomes the start data.
			ServiceMeta stale = new ServiceMeta(peers.echo.meta.id, 1, 5, Peers.bytes("echo v0"));
			peers.connect().open("echo", stale, connector);
			assertEquals(peers.echo.meta.checksum(), Peers.poll(connector.updatedMetas).checksum());
			assertEquals("restart", Peers.poll(peers.echo.startData));
		}
	}

	@Test
	void unknownServiceClosesStream() throws Exception {
		try (Peers peers = new Peers().start()) {
			TestConnector connector = new TestConnector();
			peers.connect().open("missing", peers.echo.meta, connector);
			// The client still gets a stream, which is then closed with CLOSE_SERVICE_NOT_FOUND
			// and no data.
			assertEquals(Constants.CLOSE_SERVICE_NOT_FOUND + ":", Peers.poll(Peers.poll(connector.connected).closed));
		}
	}

	@Test
	void largePayloadIsFragmentedAndArrivesWhole() throws Exception {
		try (Peers peers = new Peers().start()) {
			TestConnector connector = new TestConnector();
			peers.connect().open("echo", peers.echo.meta, connector);
			TestStream server = Peers.poll(peers.echo.opened);
			// 5000 bytes against a 1024-byte packet limit forces several fragments, and the
			// pattern makes a misplaced fragment visible: i = 9 gives 279, which is stored as byte
			// 23.
			byte[] payload = new byte[5000];
			for (int i = 0; i < payload.length; i++)
				payload[i] = (byte) (i * 31);
			Peers.poll(connector.connected).send(payload);
			assertArrayEquals(payload, Peers.poll(server.received));
		}
	}

	@Test
	void packetWhoseSendFailsIsSentAgain() throws Exception {
		BlockingQueue<DatagramPacket> up = new LinkedBlockingQueue<>();
		BlockingQueue<DatagramPacket> down = new LinkedBlockingQueue<>();
		AtomicBoolean failNextLarge = new AtomicBoolean();
		// Once armed, the first send longer than 400 bytes throws, and getAndSet disarms it so
		// only one send fails.
		InternalSocket clientSocket = new InternalSocket(down, up) {
			@Override
			public void send(DatagramPacket packet) throws IOException {
				if (packet.getLength() > 400 && failNextLarge.getAndSet(false))
					throw new SocketException("No buffer space available");
				super.send(packet);
			}
		};
		Peers peers = new Peers();
		try (peers) {
			// The two queues are crossed, so each side receives what the other sends.
			peers.start(new InternalSocket(up, down), clientSocket, NullLogger.INSTANCE);
			TestConnector connector = new TestConnector();
			peers.connect().open("echo", peers.echo.meta, connector);
			TestStream server = Peers.poll(peers.echo.opened);
			TestStream client = Peers.poll(connector.connected);
			// Armed only after setup, so handshake packets are never affected.
			failNextLarge.set(true);
			client.send(new byte[1000]);
			client.send("after");
			// The 1000-byte message must arrive whole and before "after".
			assertEquals(1000, Peers.poll(server.received).length);
			assertEquals("after", server.receive());
		}
	}

	@Test
	void closeCarriesReasonAndData() throws Exception {
		try (Peers peers = new Peers().start()) {
			TestConnector connector = new TestConnector();
			peers.connect().open("echo", peers.echo.meta, connector);
			TestStream server = Peers.poll(peers.echo.opened);
			// The client closes with reason 42 and data "bye", and the server stream records both.
			Peers.poll(connector.connected).stream.close(42, Peers.bytes("bye"));
			assertEquals("42:bye", Peers.poll(server.closed));
		}
	}

	@Test
	void badNetworkDeliversEachMessageOnceInOrder() throws Exception {
		Peers peers = new Peers();
		try (peers) {
			// Both directions pass through a simulated bad network.
			peers.start(new BadNetworkSimulator(peers.pair.getB(), 0.1, 0.1, 1, 10, 1_000_000, 100_000),
					new BadNetworkSimulator(peers.pair.getA(), 0.1, 0.1, 1, 10, 1_000_000, 100_000), NullLogger.INSTANCE);
			TestConnector connector = new TestConnector();
			peers.connect().open("echo", peers.echo.meta, connector);
			TestStream server = Peers.poll(peers.echo.opened);
			TestStream client = Peers.poll(connector.connected);
			exchange(client, server, 100);
			// Queues still empty after 300 ms show no late duplicates arrived.
			Thread.sleep(300);
			assertTrue(server.received.isEmpty() && client.received.isEmpty());
		}
	}

	@Test
	void reconnectsWhenServerForgetsConnection() throws Exception {
		try (Peers peers = new Peers().start()) {
			Connection connection = peers.connect();
			TestConnector connector = new TestConnector();
			connection.open("echo", peers.echo.meta, connector);
			Peers.poll(peers.echo.opened);

			// The new endpoint on the same socket and host has no record of the old connection but
			// still offers echo.
			peers.serverEndpoint.close();
			peers.serverEndpoint = new QPSPEndpoint(peers.pair.getB(), NullLogger.INSTANCE, peers.host, Peers.CRYPTO);
			peers.serverEndpoint.open();
			// This send from the client is what reaches the endpoint that forgot the connection.
			Peers.poll(connector.connected).send("anyone?");

			assertEquals(connection, peers.listener.await("lost"));
			Connection recovered = peers.listener.await("recovered");
			// a late packet of the old connection may draw one more reconnection: take the newest
			for (Connection newer; (newer = peers.listener.events.get("recovered").poll(500, TimeUnit.MILLISECONDS)) != null;)
				recovered = newer;
			// Only the first three events are checked, since extra recoveries may follow.
			assertEquals(Arrays.asList("connected", "lost", "recovered"), peers.listener.order.subList(0, 3));
			recovered.open("echo", peers.echo.meta, new TestConnector());
			Peers.poll(peers.echo.opened);
			// the replaced connection is not reported closed
			assertFalse(peers.listener.order.contains("closed"));
		}
	}

	@Test
	void carriesDataAfterPauseAndResume() throws Exception {
		try (Peers peers = new Peers().start()) {
			TestConnector connector = new TestConnector();
			peers.connect().open("echo", peers.echo.meta, connector);
			TestStream server = Peers.poll(peers.echo.opened);
			TestStream client = Peers.poll(connector.connected);

			peers.clientEndpoint.pause();
			server.send("while paused");
			// Data the server sent while the client was paused is delivered after resume.
			peers.clientEndpoint.resume();
			assertEquals("while paused", client.receive());
			client.send("after resume");
			assertEquals("after resume", server.receive());
		}
	}

	@Test
	void idleConnectionSendsKeepalives() throws Exception {
		Peers peers = new Peers();
		BlockingQueue<String> keepalives = new LinkedBlockingQueue<>();
		try (peers) {
			// The server logger keeps only "<- KEEPALIVE" lines.
			peers.start(peers.pair.getB(), peers.pair.getA(), (category, connectionID, streamID, message) -> {
				if (message.equals("<- KEEPALIVE"))
					keepalives.add(message);
			});
			peers.clientEndpoint.connect("localhost", 1200, new EmptyServer(Peers.CRYPTO.generateKeyPair()), key -> true, peers.listener, 100, 300);
			peers.listener.await("connected");
			// Two keepalives must arrive, each within TIMEOUT, on a connection that sends no data.
			Peers.poll(keepalives);
			Peers.poll(keepalives);
		}
	}
}
