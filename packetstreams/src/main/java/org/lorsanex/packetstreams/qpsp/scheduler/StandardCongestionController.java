/*
 * Tracks non-lossy bytes in flight against a congestion window. Acks grow the window by whole
 * packet sizes below ssthresh, and by about one MSS per window above it. A loss cuts the window to
 * 60 percent, with a floor, once per recovery period. The scheduler must be set before any loss,
 * because the floor reads its RTT estimate.
 */
package org.lorsanex.packetstreams.qpsp.scheduler;

import org.lorsanex.packetstreams.qpsp.QPSPTransmittingPacket;
import org.lorsanex.packetstreams.qpsp.StandardPacketScheduler;

public class StandardCongestionController implements CongestionController {
	private static final int DEFAULT_MSS = 1460;
	private static final int INITIAL_WINDOW = 14600;
	private static final int MINIMUM_WINDOW = 5840;
	private static final float LOSS_REDUCTION_FACTOR = 0.6f;

	private int bytesInFlight = 0;
	private int congestionWindow = INITIAL_WINDOW;
	private long endOfRecovery = 0;
	private long lastSentSeq = 0;
	private int ssthresh = Integer.MAX_VALUE;
	private StandardPacketScheduler scheduler;

	public StandardCongestionController() {

	}

	@Override
	public void setPacketScheduler(StandardPacketScheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public boolean isCongested() {
		// Strictly greater, so in-flight bytes exactly equal to the window do not count as
		// congested.
		return bytesInFlight > congestionWindow;
	}

	@Override
	public void onSent(QPSPTransmittingPacket packet) {
		// Lossy packets never enter bytesInFlight or lastSentSeq.
		if (!packet.packet.lossy) {
			bytesInFlight += packet.packet.data.length;
			lastSentSeq = packet.seq;
		}
	}

	@Override
	public void onAckLossless(QPSPTransmittingPacket packet) {
		// A packet already marked lost had its bytes removed in onPacketLost, so they are not
		// subtracted twice.
		if (!packet.lost)
			bytesInFlight -= packet.packet.data.length;

		if (!inRecovery(packet.seq)) {
			// Above ssthresh, with a 14600 window, a 1460-byte ack adds 1460*1460/14600 = 146.
			if (congestionWindow < ssthresh)
				congestionWindow += packet.packet.data.length;
			else
				congestionWindow += DEFAULT_MSS * packet.packet.data.length / congestionWindow;
		}
	}

	@Override
	public void onAckDuplicate(long seq) {
	}

	@Override
	public void onPacketLost(QPSPTransmittingPacket packet) {
		if (!packet.lost) {
			this.bytesInFlight -= packet.packet.data.length;
			packet.lost = true;
		}

		// One reduction per loss event: packets sent up to the cut are ignored when lost later.
		if (!inRecovery(packet.seq)) {
			this.endOfRecovery = this.lastSentSeq;
			// The compound multiply truncates back to int, so 14600 becomes 8760.
			congestionWindow *= LOSS_REDUCTION_FACTOR;
			congestionWindow = Math.max(congestionWindow, getMinimumWindow());
			ssthresh = congestionWindow;
		}
	}

	@Override
	public String getStateInfo() {
		return "window=" + bytesInFlight + "/" + congestionWindow;
	}

	private boolean inRecovery(long seq) {
		return seq <= this.endOfRecovery;
	}

	private int getMinimumWindow() {
		// With an RTT of 2000 ms the floor is 8000; under 1460 ms the constant 5840 wins.
		return Math.max(4 * this.scheduler.getEstimatedRTTInMillis(), MINIMUM_WINDOW);
	}
}
