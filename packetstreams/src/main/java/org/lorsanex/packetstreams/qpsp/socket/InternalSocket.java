/*
 * Links two blocking queues as a datagram socket. send appends to the outgoing queue and receive
 * blocks on the incoming one, and both update the CountingSocket totals. A new socket starts
 * closed, so open must come before send or receive. close interrupts a thread blocked in receive,
 * which then gets a SocketException.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * An in-memory socket: receives from one queue and sends to the other, whatever the address.
 */
public class InternalSocket extends CountingSocket {
	private final BlockingQueue<DatagramPacket> incoming;
	private final BlockingQueue<DatagramPacket> outgoing;
	/**
	 * Starts true: until open is called, receive and send both throw.
	 */
	private volatile boolean closed = true;
	private volatile Thread receiver;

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
		// Recorded so that close can interrupt a thread waiting in take.
		receiver = Thread.currentThread();
		try {
			// Throwing InterruptedException here reuses the catch below, so a closed socket and an
			// interrupted wait both end in the same SocketException.
			if (closed)
				throw new InterruptedException();
			return countReceived(incoming.take());
		} catch (InterruptedException ex) {
			throw new SocketException("socket closed");
		} finally {
			// Cleared on every exit, so a later close does not interrupt a thread that has already
			// left receive.
			receiver = null;
		}
	}

	@Override
	public void send(DatagramPacket packet) throws IOException {
		if (closed)
			throw new SocketException("socket closed");
		outgoing.add(packet);
		// Counted only after add returns, so a packet the queue refused is not counted.
		countTransmitted(packet);
	}
}
