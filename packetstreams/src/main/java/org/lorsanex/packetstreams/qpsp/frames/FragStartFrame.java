/*
 * Opening piece of a fragmented message, passed to beginFragmented once the stream has reached its
 * seq; unlike FragEndFrame it may run before the stream has started.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class FragStartFrame extends StreamBytesFrame {
    public static FragStartFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        // Stream id first, then compacted seq, then bytes, read left to right.
        return new FragStartFrame(connection.getStream(input.readVarUInt()), connection.decodeCompactedSEQ(input), input.readByteArray());
    }
    
    public FragStartFrame(QPSPStream stream, long seq, byte[] data) {
        super(Constants.PACKET_FRAGSTART, stream, seq, data);
    }
    
    @Override
    public boolean tryExecute() {
        if (!stream.hasReached(seq))
            return false;
        
        stream.beginFragmented(seq, data);
        return true;
    }
}
