/*
 * Covers TransmissionBuffer's bookkeeping and how QPSPTransmittingPacket orders in a
 * PriorityQueue. An ack returns the held packet once and marks it acknowledged, and getLowestSeq
 * follows the smallest seq still held. In the queue, higher priority comes out first, and equal
 * priority goes by lower seq.
 */
package org.lorsanex.packetstreams.qpsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.PriorityQueue;

import org.junit.jupiter.api.Test;

class TransmissionBufferTest {
	private static QPSPTransmittingPacket sent(long seq, int priority) {
		// A one-byte packet with no scheduler and no original packet.
		return new QPSPTransmittingPacket(seq, new QPSPPacket(priority, new byte[] { 1 }, false, false), null, null);
	}

	@Test
	void ackRemovesOnceAndMovesLowestSeq() {
		TransmissionBuffer buffer = new TransmissionBuffer();
		QPSPTransmittingPacket first = sent(3, 0);
		QPSPTransmittingPacket second = sent(4, 0);
		buffer.add(first);
		buffer.add(second);
		assertEquals(3L, buffer.getLowestSeq());

		assertSame(first, buffer.ack(3));
		assertTrue(first.packet.acknowledged);
		// A repeated ack of the same seq finds nothing and returns null.
		assertNull(buffer.ack(3));
		assertEquals(4L, buffer.getLowestSeq());

		// After retransmitted, seq 4 can no longer be acked, and the empty buffer reports a null
		// lowest seq.
		buffer.retransmitted(second);
		assertNull(buffer.ack(4));
		assertNull(buffer.getLowestSeq());
	}

	@Test
	void retransmissionTakesHigherPriorityThenLowerSeq() {
		// Resent under seq 9, the packet keeps originalSeq 2 from the packet passed as the last
		// argument.
		QPSPTransmittingPacket retransmitted = new QPSPTransmittingPacket(9, sent(2, 0).packet, null, sent(2, 0));
		assertEquals(2, retransmitted.originalSeq);

		PriorityQueue<QPSPTransmittingPacket> queue = new PriorityQueue<>();
		queue.add(sent(5, 1));
		queue.add(retransmitted);
		queue.add(sent(8, Integer.MAX_VALUE));
		queue.add(sent(1, 1));
		// Traced: priority MAX_VALUE (seq 8) comes first, then seqs 1 and 5 at priority 1, and the
		// priority-0 retransmission (seq 9) comes last.
		assertEquals(8, queue.poll().seq);
		assertEquals(1, queue.poll().seq);
		assertEquals(5, queue.poll().seq);
		assertEquals(9, queue.poll().seq);
	}
}
