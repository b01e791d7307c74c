/*
 * Keeps running packet and byte totals for subclasses. They call countTransmitted after each send
 * and pass each received packet through countReceived, which returns the packet so receive can
 * count and return in one expression.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import java.net.DatagramPacket;

/**
 * The packet and byte counters of a socket that sends and receives by itself.
 */
abstract class CountingSocket implements UDPSocket {
	private int packetsTransmitted = 0;
	/**
	 * The byte totals are long so that many packets can add up past the int range.
	 */
	private long bytesTransmitted = 0;
	private int packetsReceived = 0;
	private long bytesReceived = 0;

	void countTransmitted(DatagramPacket packet) {
		packetsTransmitted++;
		// getLength is the packet's data length, not the size of its buffer.
		bytesTransmitted += packet.getLength();
	}

	DatagramPacket countReceived(DatagramPacket packet) {
		packetsReceived++;
		bytesReceived += packet.getLength();
		return packet;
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
