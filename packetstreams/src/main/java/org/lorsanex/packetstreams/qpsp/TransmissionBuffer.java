package org.lorsanex.packetstreams.qpsp;

import java.util.TreeMap;

/**
 * The lossless packets in flight, by sequence number.
 */
public class TransmissionBuffer {
	private final TreeMap<Long, QPSPTransmittingPacket> inFlight = new TreeMap<>();

	public void add(QPSPTransmittingPacket packet) {
		inFlight.put(packet.seq, packet);
	}

	/**
	 * Returns null if the packet is not in flight (already acknowledged, or sent again under
	 * another sequence number).
	 */
	public QPSPTransmittingPacket ack(long seq) {
		QPSPTransmittingPacket packet = inFlight.remove(seq);
		if (packet != null)
			packet.packet.acknowledged = true;
		return packet;
	}

	public void retransmitted(QPSPTransmittingPacket packet) {
		inFlight.remove(packet.seq);
	}

	public Long getLowestSeq() {
		return inFlight.isEmpty() ? null : inFlight.firstKey();
	}

	public long getHighestSeq() {
		return inFlight.lastKey();
	}
}
