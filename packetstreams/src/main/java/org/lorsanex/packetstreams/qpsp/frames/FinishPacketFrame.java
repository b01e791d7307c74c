package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

/**
 * Queued after the frames of each lossless packet: marks the packet finished once the packets
 * before it are.
 */
public class FinishPacketFrame implements Frame {
    private final QPSPConnection connection;
    private final long seq;
    
    public FinishPacketFrame(QPSPConnection connection, long seq) {
        this.connection = connection;
        this.seq = seq;
    }
    
    @Override
    public boolean tryExecute() {
        return connection.finishPacket(seq);
    }
    
    @Override
    public QPSPStream getStream() {
        return null;
    }
    
    @Override
    public long getBlockingSeq() {
        return seq;
    }
}
