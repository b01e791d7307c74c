/*
 * Carries a stream close with its reason and data at a given stream seq. deserialize and encode
 * use one field order: stream id, compacted seq, reason, data. tryExecute waits until the stream
 * has reached that seq, then delivers the close.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class CloseFrame implements Frame {
    private final QPSPStream stream;
    private final long seq;
    private final int reason;
    private final byte[] data;
    
    public static CloseFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        // Java evaluates arguments left to right, so the reads happen in the order encode writes
        // the fields.
        return new CloseFrame(connection.getStream(input.readVarUInt()), connection.decodeCompactedSEQ(input), input.readVarUInt(), input.readByteArray());
    }
    
    public CloseFrame(QPSPStream stream, long seq, int reason, byte[] data) {
        this.stream = stream;
        this.seq = seq;
        this.reason = reason;
        this.data = data;
    }
    
    @Override
    public boolean tryExecute() {
        // Returning false leaves the frame held by FrameQueue, to be tried again after other
        // frames run.
        if (!stream.hasReached(seq))
            return false;
        
        stream.deliverClose(seq, reason, data);
        return true;
    }
    
    @Override
    public QPSPStream getStream() {
        return stream;
    }
    
    @Override
    public long getBlockingSeq() {
        return seq;
    }
    
    public FrameData encode() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(Constants.PACKET_CLOSE_STREAM);
        output.writeVarUInt(stream.id);
        stream.connection.encodeCompactedSEQ(output, seq);
        output.writeVarUInt(reason);
        output.writeByteArray(data);
        // Unlike the open, start and service info frames, this one passes its seq rather than -1
        // to FrameData.
        return new FrameData(QPSPConnection.CONTROL_PRIORITY, seq, output.toByteArray(), false, false);
    }
}
