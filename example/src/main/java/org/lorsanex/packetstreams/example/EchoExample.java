/*
 * Runs both ends of an echo exchange in one process. main creates a root signing key and a server
 * key pair, and certifies the server key for localhost under that root. It registers EchoServer in
 * a MultiServerHost behind a server endpoint, then opens a client endpoint that trusts only that
 * root. EchoClient opens "echo" once the connection is up and queues every argument on a Messages
 * stream, while the server wraps its own stream in a Messages whose handler sends each received
 * message straight back. Each reply the client prints counts down a latch, and main waits on that
 * latch before closing both endpoints.
 */
package org.lorsanex.packetstreams.example;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.lorsanex.packetstreams.Connection;
import org.lorsanex.packetstreams.ConnectionListener;
import org.lorsanex.packetstreams.EmptyHost;
import org.lorsanex.packetstreams.MultiServerHost;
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
import org.lorsanex.packetstreams.crypto.CryptoSigningKey;
import org.lorsanex.packetstreams.javacrypto.JavaCrypto;
import org.lorsanex.packetstreams.qpsp.QPSPEndpoint;
import org.lorsanex.packetstreams.qpsp.socket.PureUDPSocket;

/**
 * An echo service over QPSP on loopback: a server on UDP port 1200 offers "echo" for the name
 * localhost; a client connects, sends each argument as one message and prints each reply.
 */
public class EchoExample {
	public static void main(String[] args) throws Exception {
		// Returning here means no keys or sockets are made, and the latch is never built with a
		// count of zero, which would let await return true at once.
		if (args.length == 0) {
			System.out.println("usage: EchoExample message...  (sends each message to an echo service and prints the replies)");
			return;
		}

		CryptoSigningKey root = JavaCrypto.INSTANCE.generateSigningKey();
		CryptoKeyPair serverKeys = JavaCrypto.INSTANCE.generateKeyPair();
		MultiServerHost host = new MultiServerHost();
		// The client checks the name in this chain against the name it connects to; ProtocolTest
		// shows that a chain made out for another name keeps the connection from coming up.
		host.add(new EchoServer(serverKeys, new CertificateChain(root, serverKeys.publicKey, "localhost")));
		QPSPEndpoint server = new QPSPEndpoint(1200, host, JavaCrypto.INSTANCE);
		server.open();

		// Port 0 lets the system choose a free local port for the client.
		QPSPEndpoint client = new QPSPEndpoint(new PureUDPSocket(0), NullLogger.INSTANCE, EmptyHost.INSTANCE, JavaCrypto.INSTANCE);
		client.open();
		// One count per argument, so await succeeds only once as many replies as messages have
		// been printed.
		CountDownLatch replies = new CountDownLatch(args.length);
		// The trust check compares encoded key bytes with Arrays.equals, which compares contents;
		// any root key other than this one is refused.
		client.connect("localhost", key -> Arrays.equals(key.encode(), root.getVerifyKey().encode()), new EchoClient(args, replies));

		// await returns false if the count has not reached zero within 10 seconds; both endpoints
		// are closed either way.
		boolean done = replies.await(10, TimeUnit.SECONDS);
		// let the last acknowledgements go out before the sockets close
		Thread.sleep(200);
		client.close();
		server.close();
		if (!done)
			System.out.println("timed out waiting for the replies");
	}

	/**
	 * A stream of whole messages: each one sent is handed out by next, each one received goes to
	 * the handler.
	 */
	private static class Messages implements ServiceStream {
		private final PacketStream stream;
		private final Consumer<byte[]> handler;
		private final Queue<byte[]> outgoing = new ConcurrentLinkedQueue<>();

		Messages(PacketStream stream, Consumer<byte[]> handler) {
			this.stream = stream;
			this.handler = handler;
		}

		/**
		 * The message is queued before resume, so that when the stream next asks for data the
		 * message is already waiting.
		 */
		void send(byte[] message) {
			outgoing.add(message);
			stream.resume();
		}

		@Override
		public byte[] next(PacketHints hints) {
			// Hands out queued messages oldest first, each one once, and returns null once the
			// queue is empty.
			return outgoing.poll();
		}

		@Override
		public void onConnected() {
		}

		@Override
		public void onReceived(byte[] data) {
			handler.accept(data);
		}

		@Override
		public void onConnectionClosed(int reason, byte[] data) {
		}
	}

	private static class EchoServer implements Server, Service {
		/**
		 * nameUUIDFromBytes gives a name-based UUID, so the service ID is the same on every run.
		 */
		private final ServiceMeta meta = new ServiceMeta(UUID.nameUUIDFromBytes("echo".getBytes(StandardCharsets.UTF_8)), 0, 0, new byte[0]);
		private final CryptoKeyPair keyPair;
		private final CertificateChain certificate;

		EchoServer(CryptoKeyPair keyPair, CertificateChain certificate) {
			this.keyPair = keyPair;
			this.certificate = certificate;
		}

		@Override
		public ServiceStream open(PacketStream stream, byte[] data) {
			// A lambda cannot refer to a local variable inside that variable's own initializer, so
			// the one-element array lets the handler reach its own Messages; echo[0] is set on the
			// next line, before open returns.
			Messages[] echo = new Messages[1];
			echo[0] = new Messages(stream, message -> echo[0].send(message));
			return echo[0];
		}

		@Override
		public ServiceMeta getMeta() {
			return meta;
		}

		@Override
		public Service getService(String servicename) {
			// Any service name other than "echo" yields null.
			return servicename.equals("echo") ? this : null;
		}

		@Override
		public String getDomainName() {
			return "localhost";
		}

		@Override
		public CryptoKeyPair getKeyPair() {
			return keyPair;
		}

		@Override
		public CertificateChain getCertificate() {
			return certificate;
		}

		@Override
		public int getMaxStreams() {
			return 16;
		}

		@Override
		public int getMaxPacketSize() {
			return 1024;
		}

		@Override
		public int getMaxBufferSize() {
			return 65536;
		}
	}

	/**
	 * Opens "echo" once connected, sends the messages and prints the replies.
	 */
	private static class EchoClient implements ConnectionListener, ServiceConnector {
		private final String[] messages;
		private final CountDownLatch replies;

		EchoClient(String[] messages, CountDownLatch replies) {
			this.messages = messages;
			this.replies = replies;
		}

		@Override
		public void onConnected(Connection connection) {
			// Passing this as the connector means the opened stream comes back through
			// onConnected(PacketStream) below.
			connection.open("echo", this);
		}

		@Override
		public ServiceStream onConnected(PacketStream stream) {
			Messages echo = new Messages(stream, reply -> {
				System.out.println(new String(reply, StandardCharsets.UTF_8));
				replies.countDown();
			});
			// All messages are queued as soon as the stream opens, and each send resumes the
			// stream.
			for (String message : messages)
				echo.send(message.getBytes(StandardCharsets.UTF_8));
			return echo;
		}

		@Override
		public byte[] connect(ServiceMeta servicemeta) {
			return new byte[0];
		}

		@Override
		public byte[] connectWithUpdatedMeta(ServiceMeta servicemeta) {
			return new byte[0];
		}

		@Override
		public void onConnectionLost(Connection connection) {
		}

		@Override
		public void onConnectionRecovered(Connection connection) {
		}

		@Override
		public void onConnectionClosed(Connection connection) {
		}
	}
}
