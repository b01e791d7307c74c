/*
 * Window-based congestion control over the bytes of lossless packets in flight. onSent adds them,
 * and an ack or loss takes them off once, the lost flag keeping a packet from being subtracted
 * twice. Acks outside recovery grow the window; a loss outside recovery cuts it to 60 percent, no
 * lower than the minimum, and puts every sequence number sent so far into recovery.
 */
package org.lorsanex.packetstreams.qpsp.congestion;

import org.lorsanex.packetstreams.qpsp.QPSPTransmittingPacket;
import org.lorsanex.packetstreams.qpsp.StandardPacketScheduler;

public class StandardCongestionController implements CongestionController {
    private static final int DEFAULT_MSS = 1460;
    private static final int INITIAL_WINDOW = DEFAULT_MSS * 10;
    private static final int MINIMUM_WINDOW = DEFAULT_MSS * 4;
    private static final float LOSS_REDUCTION_FACTOR = 0.6f;
    
    private int bytesInFlight = 0;
    private int congestionWindow = INITIAL_WINDOW;
    private long endOfRecovery = 0;
    private long lastSentSeq = 0;
    private int ssthresh = Integer.MAX_VALUE;
    private StandardPacketScheduler scheduler;
    
    @Override
    public void setPacketScheduler(StandardPacketScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public boolean isCongested() {
        return bytesInFlight > congestionWindow;
    }
    
    @Override
    public void onSent(QPSPTransmittingPacket packet) {
        // Lossy packets neither count as in flight nor move lastSentSeq.
        if(!packet.packet.lossy) {
            bytesInFlight += packet.packet.data.length;
            lastSentSeq = packet.seq;
        }
    }
    
    @Override
    public void onAckLossless(QPSPTransmittingPacket packet) {
        // A packet already counted lost had its bytes removed in onPacketLost.
        if(!packet.lost)
            bytesInFlight -= packet.packet.data.length;
        
        if(!inRecovery(packet.seq)) {
            // Example in congestion avoidance: a window of 20000 and 1000 acked bytes add 1460 *
            // 1000 / 20000 = 73.
            if(congestionWindow < ssthresh) {
                // Slow start: grow by the acknowledged bytes
                congestionWindow += packet.packet.data.length;
            } else {
                // Congestion avoidance: grow by MSS * acknowledged bytes / cwnd
                congestionWindow += (DEFAULT_MSS * packet.packet.data.length) / congestionWindow;
            }
        }
    }
    
    @Override
    public void onAckDuplicate(long seq) { }
    
    @Override
    public void onPacketLost(QPSPTransmittingPacket packet) {
        if(!packet.lost) {
            bytesInFlight -= packet.packet.data.length;
            packet.lost = true;
        }
        
        if(!inRecovery(packet.seq)) {
            // Every packet up to the newest one sent now belongs to this recovery, so further
            // losses among them cut the window only once.
            endOfRecovery = lastSentSeq;
            // Example: 14600 becomes 8760; 8000 would become 4800 and then be raised to at least
            // MINIMUM_WINDOW, 5840.
            congestionWindow = (int)(congestionWindow * LOSS_REDUCTION_FACTOR);
            congestionWindow = Math.max(congestionWindow, getMinimumWindow());
            ssthresh = congestionWindow;
        }
    }
    
    @Override
    public String getStateInfo() {
        return "window=" + bytesInFlight + "/" + congestionWindow;
    }
    
    private boolean inRecovery(long seq) {
        return seq <= endOfRecovery;
    }

    private int getMinimumWindow() {
        return Math.max(4 * this.scheduler.getEstimatedRTTInMillis(), MINIMUM_WINDOW);
    }
}
