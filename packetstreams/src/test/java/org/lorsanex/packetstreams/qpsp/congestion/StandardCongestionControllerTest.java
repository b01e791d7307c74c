/*
 * Drives StandardCongestionController by hand with 1000-byte lossless packets, each counted
 * through onSent. A real StandardPacketScheduler is built alongside it.
 */
package org.lorsanex.packetstreams.qpsp.congestion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lorsanex.packetstreams.qpsp.QPSPPacket;
import org.lorsanex.packetstreams.qpsp.QPSPTransmittingPacket;
import org.lorsanex.packetstreams.qpsp.StandardPacketScheduler;
import org.lorsanex.packetstreams.qpsp.StreamMultiplexer;

class StandardCongestionControllerTest {
	private final StandardCongestionController controller = new StandardCongestionController();
	private final StandardPacketScheduler scheduler = new StandardPacketScheduler(null, new StreamMultiplexer(), controller);

	private QPSPTransmittingPacket sent(long seq) {
		QPSPTransmittingPacket packet = new QPSPTransmittingPacket(seq, new QPSPPacket(0, new byte[1000], false, false), scheduler, null);
		controller.onSent(packet);
		return packet;
	}

	@Test
	void burstOfLossesCutsTheWindowOnce() {
		scheduler.onConnectionClosed();
		QPSPTransmittingPacket[] burst = new QPSPTransmittingPacket[10];
		for (int i = 0; i < burst.length; i++)
			burst[i] = sent(i + 1);
		for (int i = 3; i < 6; i++)
			controller.onPacketLost(burst[i]);
		// Ten sends put 10000 bytes in flight, and three losses leave 7000. The first loss sets
		// the recovery end to seq 10, so only that first loss cuts the window: 14600 × 0.6 = 8760.
		assertEquals("window=7000/8760", controller.getStateInfo());

		// a packet sent after the cut starts a new loss event
		controller.onPacketLost(sent(11));
		assertEquals("window=7000/5840", controller.getStateInfo());
	}
}
