/*
 * Wraps a java.net DatagramSocket that open creates on the given port. receive fills a new buffer
 * on each call, and both directions update the CountingSocket totals.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * A plain DatagramSocket, bound when opened; port 0 takes any free port.
 */
public class PureUDPSocket extends CountingSocket {
	/**
	 * This is larger than any UDP payload, so a datagram is never cut short.
	 */
	private static final int MAX_DATAGRAM_SIZE = 65536;

	private final int port;
	private volatile DatagramSocket socket;

	public PureUDPSocket(int port) {
		this.port = port;
	}

	@Override
	public void open() throws SocketException {
		socket = new DatagramSocket(port);
	}

	@Override
	public void close() {
		// socket is still null if open was never called.
		if (socket != null)
			socket.close();
	}

	@Override
	public DatagramPacket receive() throws IOException {
		// A fresh buffer on each call keeps the returned packet from being overwritten by the next
		// receive.
		DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
		try {
			socket.receive(packet);
		} catch (SocketException ex) {
			// A close from another thread makes the blocked receive throw, and this turns that
			// into the same "socket closed" error InternalSocket gives.
			if (socket.isClosed())
				throw new SocketException("socket closed");
			throw ex;
		}
		return countReceived(packet);
	}

	@Override
	public void send(DatagramPacket packet) throws IOException {
		socket.send(packet);
		countTransmitted(packet);
	}
}
