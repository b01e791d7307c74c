/*
 * Middle piece of a fragmented message, passed to appendFragmented once the stream has reached its
 * seq; it does not wait for the stream to start, and is read as stream id, compacted seq, bytes.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class FragPartFrame extends StreamBytesFrame {
    public static FragPartFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        return new FragPartFrame(connection.getStream(input.readVarUInt()), connection.decodeCompactedSEQ(input), input.readByteArray());
    }
    
    public FragPartFrame(QPSPStream stream, long seq, byte[] data) {
        super(Constants.PACKET_FRAGPART, stream, seq, data);
    }
    
    @Override
    public boolean tryExecute() {
        if (!stream.hasReached(seq))
            return false;
        
        stream.appendFragmented(seq, data);
        return true;
    }
}
