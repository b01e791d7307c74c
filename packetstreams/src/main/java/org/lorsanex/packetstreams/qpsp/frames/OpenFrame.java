/*
 * Asks the receiving side's Server for a named service and binds it to the stream; an unknown name
 * closes the stream instead. Both opcodes carry stream id then service name and differ only in
 * infoFirst, which decides whether the service's meta is sent back at once. A StartFrame on the
 * same stream waits until this frame has set the service.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.Service;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

/**
 * Opens a stream on a service. With infoFirst the server answers with the service's meta; without,
 * it is a quick open and the client's start frame carries the checksum of its cached meta.
 */
public class OpenFrame implements Frame {
    private final QPSPStream stream;
    private final String service;
    private final boolean infoFirst;
    
    /**
     * PACKET_OPEN reads as infoFirst true and PACKET_QUICKOPEN as false, matching the opcode
     * encode picks.
     */
    public static OpenFrame deserializeOpen(BytesDataInput input, QPSPConnection connection) {
        return new OpenFrame(connection.getStream(input.readVarUInt()), input.readString(), true);
    }
    
    public static OpenFrame deserializeQuickOpen(BytesDataInput input, QPSPConnection connection) {
        return new OpenFrame(connection.getStream(input.readVarUInt()), input.readString(), false);
    }
    
    public OpenFrame(QPSPStream stream, String service, boolean infoFirst) {
        this.stream = stream;
        this.service = service;
        this.infoFirst = infoFirst;
    }
    
    @Override
    public boolean tryExecute() {
        Service found = stream.connection.server.getService(service);
        if (found == null) {
            stream.close(Constants.CLOSE_SERVICE_NOT_FOUND, new byte[0]);
            // The frame still counts as run, so FrameQueue drops it rather than retrying.
            return true;
        }
        
        stream.setService(found);
        if (infoFirst)
            stream.transmitServiceMeta();
        return true;
    }
    
    @Override
    public QPSPStream getStream() {
        return stream;
    }
    
    @Override
    public long getBlockingSeq() {
        // -1 because opening waits on no stream seq; tryExecute returns true on both paths.
        return -1;
    }
    
    public FrameData encode() {
        BytesDataOutput output = new BytesDataOutput();
        output.writeUByte(infoFirst ? Constants.PACKET_OPEN : Constants.PACKET_QUICKOPEN);
        output.writeVarUInt(stream.id);
        output.writeString(service);
        return new FrameData(QPSPConnection.CONTROL_PRIORITY, -1, output.toByteArray(), false, false);
    }
}
