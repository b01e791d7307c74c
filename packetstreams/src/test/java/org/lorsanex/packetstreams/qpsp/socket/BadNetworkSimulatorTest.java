/*
 * Sends through a BadNetworkSimulator over an InternalSocketPair. It checks that each packet
 * reaches the other end within five seconds, once right away and again after a pause of more than
 * two seconds.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.DatagramPacket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class BadNetworkSimulatorTest {
	@Test
	void fixedDelayDeliversAfterALongPause() throws Exception {
		InternalSocketPair pair = new InternalSocketPair();
		InternalSocket receiver = pair.getB();
		// InternalSocket starts closed, so the receiving end must be opened before receive.
		receiver.open();
		// equal minimum and maximum delay, at a megabyte per second
		BadNetworkSimulator network = new BadNetworkSimulator(pair.getA(), 0, 0, 5, 5, 1_000_000, 100_000);
		network.open();
		network.send(new DatagramPacket(new byte[100], 100));
		// assertTimeoutPreemptively runs receive on another thread and fails if it takes longer
		// than five seconds.
		assertEquals(100, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> receiver.receive()).getLength());
		// A pause of 2.2 seconds before the second send.
		Thread.sleep(2200);
		network.send(new DatagramPacket(new byte[200], 200));
		assertEquals(200, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> receiver.receive()).getLength());
		network.close();
	}
}
