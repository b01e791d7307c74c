/*
 * One send of a QPSPPacket under a sequence number, with its send time and the sequence number of
 * the first send it descends from.
 */
package org.lorsanex.packetstreams.qpsp;

/**
 * A packet sent under one sequence number. Ordered for retransmission: higher priority first,
 * then lower sequence number.
 */
public class QPSPTransmittingPacket implements Comparable<QPSPTransmittingPacket> {
	public final long seq;
	public final QPSPPacket packet;
	public final long timestamp = System.currentTimeMillis();
	public final long originalSeq;
	public boolean lost = false;
	private final StandardPacketScheduler scheduler;

	public QPSPTransmittingPacket(long seq, QPSPPacket packet, StandardPacketScheduler scheduler, QPSPTransmittingPacket retransmitOf) {
		this.seq = seq;
		this.packet = packet;
		this.scheduler = scheduler;
		// Carried down each chain: a packet sent as 5, again as 9 and then as 12 has originalSeq 5
		// throughout.
		this.originalSeq = retransmitOf == null ? seq : retransmitOf.originalSeq;
	}

	public void retransmitAt(int millis) {
		scheduler.retransmit(this, millis);
	}

	@Override
	public int compareTo(QPSPTransmittingPacket other) {
		if (packet.priority != other.packet.priority)
			return Integer.compare(other.packet.priority, packet.priority);
		return Long.compare(seq, other.seq);
	}
}
