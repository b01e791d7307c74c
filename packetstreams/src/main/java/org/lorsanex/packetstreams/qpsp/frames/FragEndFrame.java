/*
 * Closing piece of a fragmented message: once the stream is started and has reached the seq,
 * finishFragmented gets the bytes. Unlike FragStartFrame and FragPartFrame, it also waits for the
 * stream to be started.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class FragEndFrame extends StreamBytesFrame {
    public static FragEndFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        return new FragEndFrame(connection.getStream(input.readVarUInt()), connection.decodeCompactedSEQ(input), input.readByteArray());
    }
    
    public FragEndFrame(QPSPStream stream, long seq, byte[] data) {
        super(Constants.PACKET_FRAGEND, stream, seq, data);
    }
    
    @Override
    public boolean tryExecute() {
        if (!(stream.isStarted() && stream.hasReached(seq)))
            return false;
        
        stream.finishFragmented(seq, data);
        return true;
    }
}
