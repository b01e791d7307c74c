/*
 * Carries an acknowledgement of the sequence numbers from..to, with gaps listed as NackRanges.
 * deserialize reads and logs the wire form, encode writes the same layout, and tryExecute hands
 * the result to the connection's scheduler. The wire form is the upper seq, a nack count, each
 * nack as a backward delta, then the distance down to the start.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import java.util.ArrayList;
import java.util.List;
import org.lorsanex.packetstreams.NetworkLogger;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.NackRange;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class AckFrame implements Frame, OutgoingFrame {
    private final QPSPConnection connection;
    private final long from;
    private final long to;
    private final NackRange[] nacks;
    
    /**
     * Mirrors encode field for field. With ackseq 100, deltas 10 then 11 (length 3) and a final
     * 10, this yields nacks 95 and 90+3 over the range 80-100.
     */
    public static AckFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        long ackseq = connection.decodeCompactedSEQ(input);
        int nackCount = input.readVarUInt();
        List<NackRange> nacks = new ArrayList<>();
        StringBuilder nacksString = new StringBuilder();
        
        long last = ackseq;
        for(int i = 0; i < nackCount; i++) {
            long delta = input.readVarULong();
            // The delta counts back from the previous nack's start, not its end. Its low bit is a
            // flag, so the distance is the delta shifted right once.
            long nackseq = last - (delta >> 1);
            
            int length;
            if((delta & 1) == 1)
                length = input.readVarUInt();
            else length = 1;
            
            nacks.add(new NackRange(nackseq, length));
            last = nackseq;
            
            if(i > 0)
                nacksString.append(", ");
            if(length > 1)
                nacksString.append(nackseq).append("+").append(length);
            else nacksString.append(nackseq);
        }
        
        // Distance from the lowest nack, or from ackseq if there are none, down to the start of
        // the range.
        long startOfRange = last - input.readVarULong();
        if(nacksString.length() > 0)
            connection.logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, -1, "<- ACK " + startOfRange + "-" + ackseq + " NACK " + nacksString);
        else connection.logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, -1, "<- ACK " + startOfRange + "-" + ackseq);
        return new AckFrame(connection, startOfRange, ackseq, nacks.toArray(new NackRange[0]));
    }
    
    public AckFrame(QPSPConnection connection, long from, long to, NackRange[] nacks) {
        this.connection = connection;
        this.from = from;
        this.to = to;
        this.nacks = nacks;
    }
    
    @Override
    public boolean tryExecute() {
        // Always reports success, since the scheduler takes the whole range and its gaps at once.
        connection.scheduler.onAcknowledged(from, to, nacks);
        return true;
    }
    
    @Override
    public QPSPStream getStream() {
        return null;
    }
    
    @Override
    public int length() {
        // Measures by running the full encoding, so every call rebuilds the bytes.
        return encode().data.length;
    }
    
    @Override
    public FrameData encode() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(Constants.PACKET_ACK);
        
        connection.encodeCompactedSEQ(output, to);

        output.writeVarUInt(nacks.length);
        
        long last = to;
        for(NackRange range : nacks) {
            // Nacks must run from highest seq down; an ascending seq gives a negative delta and
            // fails here.
            long delta = last - range.seq;
            
            if(delta < 0)
                throw new AssertionError();

            // Shifting left frees the low bit to flag that a length follows; single-number nacks
            // omit it.
            if(range.length == 1)
                output.writeVarULong(delta << 1);
            else {
                output.writeVarULong((delta << 1) | 1);
                output.writeVarUInt(range.length);
            }

            last = range.seq;
        }
        
        output.writeVarULong(last - from);
        return new FrameData(QPSPConnection.CONTROL_PRIORITY, -1, output.toByteArray(), true, false);
    }

    @Override
    public FrameData encodeAsFragmented() {
        return encode();
    }

    @Override
    public long getBlockingSeq() {
        return -1;
    }
}
