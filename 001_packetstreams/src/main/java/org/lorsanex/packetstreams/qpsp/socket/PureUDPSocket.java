package org.lorsanex.packetstreams.qpsp.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * A plain DatagramSocket, bound when opened; port 0 takes any free port.
 */
public class PureUDPSocket implements UDPSocket {
	private static final int MAX_DATAGRAM_SIZE = 65536;

	private final int port;
	private volatile DatagramSocket socket;
	private int packetsTransmitted = 0;
	private long bytesTransmitted = 0;
	private int packetsReceived = 0;
	private long bytesReceived = 0;

	public PureUDPSocket(int port) {
		this.port = port;
	}

	@Override
	public void open() throws SocketException {
		socket = new DatagramSocket(port);
	}

	@Override
	public void close() {
		if (socket != null)
			socket.close();
	}

	@Override
	public DatagramPacket receive() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
		try {
			socket.receive(packet);
		} catch (SocketException ex) {
			if (socket.isClosed())
				throw new SocketException("socket closed");
			throw ex;
		}
		packetsReceived++;
		bytesReceived += packet.getLength();
		return packet;
	}

	@Override
	public void send(DatagramPacket packet) throws IOException {
		socket.send(packet);
		packetsTransmitted++;
		bytesTransmitted += packet.getLength();
	}

	@Override
	public int getTotalPacketsTransmitted() {
		return packetsTransmitted;
	}

	@Override
	public long getTotalDataTransmitted() {
		return bytesTransmitted;
	}

	@Override
	public int getTotalPacketsReceived() {
		return packetsReceived;
	}

	@Override
	public long getTotalDataReceived() {
		return bytesReceived;
	}
}
