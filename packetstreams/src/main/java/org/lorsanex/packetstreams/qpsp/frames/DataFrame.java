/*
 * Delivers one unfragmented chunk of stream data at its seq, once the stream is started and has
 * reached that seq; deserialize reads stream id, compacted seq and bytes in that order.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class DataFrame extends StreamBytesFrame {
    public static DataFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        return new DataFrame(connection.getStream(input.readVarUInt()), connection.decodeCompactedSEQ(input), input.readByteArray());
    }
    
    public DataFrame(QPSPStream stream, long seq, byte[] data) {
        super(Constants.PACKET_DATA, stream, seq, data);
    }
    
    @Override
    public boolean tryExecute() {
        // Both conditions must hold; otherwise the frame stays held in FrameQueue.
        if (!(stream.isStarted() && stream.hasReached(seq)))
            return false;
        
        stream.deliver(seq, data);
        return true;
    }
    
    /**
     * The frame as QPSPStream.finishFragmented reads it back: type and byte array, under this seq.
     */
    @Override
    public FrameData encodeAsFragmented() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(Constants.PACKET_DATA);
        output.writeByteArray(data);
        // Uses the stream's priority, where the control frames use CONTROL_PRIORITY.
        return new FrameData(stream.getPriority(), seq, output.toByteArray(), false, false);
    }
}
