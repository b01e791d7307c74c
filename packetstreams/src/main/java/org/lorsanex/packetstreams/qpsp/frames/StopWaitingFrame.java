/*
 * Carries one sequence number as a control frame. deserialize reads it through the connection's
 * compacted-SEQ decoding, and encode writes the frame type byte and then the same compacted
 * encoding. tryExecute hands the number straight to the connection's deliverStopWaiting. The frame
 * belongs to no stream.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

/**
 * Tells the receiver that packets below seq will not be sent again. Lossy: it goes out anew with
 * every ack.
 */
public class StopWaitingFrame implements Frame {
    private final QPSPConnection connection;
    private final long seq;
    
    public static StopWaitingFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        // The connection decodes the number; encode writes it with the same connection's
        // encodeCompactedSEQ.
        return new StopWaitingFrame(connection, connection.decodeCompactedSEQ(input));
    }
    
    public StopWaitingFrame(QPSPConnection connection, long seq) {
        this.connection = connection;
        this.seq = seq;
    }
    
    @Override
    public boolean tryExecute() {
        connection.deliverStopWaiting(seq);
        // Always true, so the frame is never held back waiting for anything.
        return true;
    }
    
    @Override
    public QPSPStream getStream() {
        return null;
    }
    
    @Override
    public long getBlockingSeq() {
        // Stream frames return their own seq here; this frame gives -1 instead.
        return -1;
    }
    
    public FrameData encode() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(Constants.PACKET_STOP_WAITING);
        connection.encodeCompactedSEQ(output, seq);
        return new FrameData(QPSPConnection.CONTROL_PRIORITY, -1, output.toByteArray(), true, false);
    }
}
