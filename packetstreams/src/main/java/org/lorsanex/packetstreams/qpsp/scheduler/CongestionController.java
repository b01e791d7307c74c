/*
 * Declares congestion-control callbacks for sent, acknowledged, duplicate-acknowledged and lost
 * packets, along with a congestion check, a scheduler link and a printable state summary.
 */
package org.lorsanex.packetstreams.qpsp.scheduler;

import org.lorsanex.packetstreams.qpsp.QPSPTransmittingPacket;
import org.lorsanex.packetstreams.qpsp.StandardPacketScheduler;

public interface CongestionController {
	void setPacketScheduler(StandardPacketScheduler packetScheduler);

	boolean isCongested();

	void onSent(QPSPTransmittingPacket packet);

	void onAckLossless(QPSPTransmittingPacket packet);

	void onAckDuplicate(long seq);

	void onPacketLost(QPSPTransmittingPacket packet);

	String getStateInfo();
}
