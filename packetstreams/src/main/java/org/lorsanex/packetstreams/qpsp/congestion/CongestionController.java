/*
 * Callbacks a congestion policy gets from the sender: each sent packet, each lossless or duplicate
 * acknowledgement and each loss. It is linked to a StandardPacketScheduler, and isCongested
 * reports its congested state.
 */
package org.lorsanex.packetstreams.qpsp.congestion;

import org.lorsanex.packetstreams.qpsp.QPSPTransmittingPacket;
import org.lorsanex.packetstreams.qpsp.StandardPacketScheduler;

public interface CongestionController {
    public void setPacketScheduler(StandardPacketScheduler scheduler);
    public boolean isCongested();
    
    public void onSent(QPSPTransmittingPacket packet);
    public void onAckLossless(QPSPTransmittingPacket packet);
    public void onAckDuplicate(long seq);
    public void onPacketLost(QPSPTransmittingPacket packet);
    
    public String getStateInfo();
}
