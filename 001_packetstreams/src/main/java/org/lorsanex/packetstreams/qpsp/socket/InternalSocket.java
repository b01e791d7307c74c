package org.lorsanex.packetstreams.qpsp.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * An in-memory socket: receives from one queue and sends to the other, whatever the address.
 */
public class InternalSocket implements UDPSocket {
	private final BlockingQueue<DatagramPacket> incoming;
	private final BlockingQueue<DatagramPacket> outgoing;
	private volatile boolean closed = true;
	private volatile Thread receiver;
	private int packetsTransmitted = 0;
	private long bytesTransmitted = 0;
	private int packetsReceived = 0;
	private long bytesReceived = 0;

	public InternalSocket(BlockingQueue<DatagramPacket> incoming, BlockingQueue<DatagramPacket> outgoing) {
		this.incoming = incoming;
		this.outgoing = outgoing;
	}

	@Override
	public void open() {
		closed = false;
	}

	@Override
	public void close() {
		closed = true;
		Thread waiting = receiver;
		if (waiting != null)
			waiting.interrupt();
	}

	@Override
	public DatagramPacket receive() throws IOException {
		receiver = Thread.currentThread();
		try {
			if (closed)
				throw new InterruptedException();
			DatagramPacket packet = incoming.take();
			packetsReceived++;
			bytesReceived += packet.getLength();
			return packet;
		} catch (InterruptedException ex) {
			throw new SocketException("socket closed");
		} finally {
			receiver = null;
		}
	}

	@Override
	public void send(DatagramPacket packet) throws IOException {
		if (closed)
			throw new SocketException("socket closed");
		outgoing.add(packet);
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
