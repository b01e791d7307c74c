package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

/**
 * The frames that carry a stream's bytes under one of its sequence numbers: type, stream id, seq,
 * byte array. They wait until the stream has reached their seq.
 */
abstract class StreamBytesFrame implements Frame, OutgoingFrame {
    private final int type;
    protected final QPSPStream stream;
    protected final long seq;
    protected final byte[] data;
    
    protected StreamBytesFrame(int type, QPSPStream stream, long seq, byte[] data) {
        this.type = type;
        this.stream = stream;
        this.seq = seq;
        this.data = data;
    }
    
    @Override
    public QPSPStream getStream() {
        return stream;
    }
    
    @Override
    public long getBlockingSeq() {
        return seq;
    }
    
    @Override
    public int length() {
        return encode().data.length;
    }
    
    @Override
    public FrameData encode() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(type);
        output.writeVarUInt(stream.id);
        stream.connection.encodeCompactedSEQ(output, seq);
        output.writeByteArray(data);
        return new FrameData(stream.getPriority(), seq, output.toByteArray(), false, false);
    }
    
    @Override
    public FrameData encodeAsFragmented() {
        return encode();
    }
}
