/*
 * Carries a service's meta to the client's stream, where deliverServiceInfo takes it at once
 * without waiting. Fields go as stream id, UUID, flags, zigzag default priority and data, and
 * deserialize reads them in that order.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.ServiceMeta;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.Constants;
import org.lorsanex.packetstreams.qpsp.FrameData;
import org.lorsanex.packetstreams.qpsp.QPSPConnection;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

public class ServiceInfoFrame implements Frame {
    private final QPSPStream stream;
    private final ServiceMeta meta;
    
    public static ServiceInfoFrame deserialize(BytesDataInput input, QPSPConnection connection) {
        QPSPStream stream = connection.getStream(input.readVarUInt());
        // Arguments are evaluated left to right, matching the write order in encode.
        return new ServiceInfoFrame(stream, new ServiceMeta(input.readUUID(), input.readUByte(), input.readVarInt(), input.readByteArray()));
    }
    
    public ServiceInfoFrame(QPSPStream stream, ServiceMeta meta) {
        this.stream = stream;
        this.meta = meta;
    }
    
    @Override
    public boolean tryExecute() {
        stream.deliverServiceInfo(meta);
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
        output.writeUByte(Constants.PACKET_SERVICEINFO);
        output.writeVarUInt(stream.id);
        output.writeUUID(meta.id);
        // A single byte: only the low eight bits of flags are sent, so a received meta has flags
        // from 0 to 255.
        output.writeUByte(meta.flags);
        output.writeVarInt(meta.defaultPriority);
        output.writeByteArray(meta.data);
        return new FrameData(QPSPConnection.CONTROL_PRIORITY, -1, output.toByteArray(), false, false);
    }
}
