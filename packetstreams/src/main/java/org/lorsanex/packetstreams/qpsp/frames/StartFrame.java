/*
 * Carries the client's meta checksum, priority and start data for a stream. On the server it waits
 * until an OpenFrame has set the stream's service, then either starts the stream or, on a checksum
 * mismatch, sends the meta back; either way the frame is consumed.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

/**
 * Starts a stream on the server, if the client's meta checksum is current; else the server sends
 * its meta and the client starts again.
 */
public class StartFrame implements Frame {
    private final QPSPStream stream;
    private final int checksum;
    private final int priority;
    private final byte[] data;
    
    public static StartFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        // Reads stream id, checksum, priority and data, in the order encode writes them.
        return new StartFrame(connection.getStream(input.readVarUInt()), input.readVarUInt(), input.readVarUInt(), input.readByteArray());
    }
    
    public StartFrame(QPSPStream stream, int checksum, int priority, byte[] data) {
        this.stream = stream;
        this.checksum = checksum;
        this.priority = priority;
        this.data = data;
    }
    
    @Override
    public boolean tryExecute() {
        if (stream.getService() == null)
            return false;
        
        // Compared with the checksum of the server's current meta, a CRC32 over its encoded
        // fields.
        if (checksum != stream.getService().getMeta().checksum())
            stream.transmitServiceMeta();
        else
            stream.start(priority, data);
        return true;
    }
    
    @Override
    public QPSPStream getStream() {
        return stream;
    }
    
    @Override
    public long getBlockingSeq() {
        return -1;
    }
    
    public FrameData encode() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(Constants.PACKET_START);
        output.writeVarUInt(stream.id);
        // Written unsigned: a checksum of -1 goes as 0xFFFFFFFF in five bytes, and readVarUInt
        // casts it back to -1.
        output.writeVarUInt(checksum);
        output.writeVarUInt(priority);
        output.writeByteArray(data);
        return new FrameData(QPSPConnection.CONTROL_PRIORITY, -1, output.toByteArray(), false, false);
    }
}
