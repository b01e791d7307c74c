/*
 * Incoming frame contract: execute attempt, blocking sequence number, owning stream.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.qpsp.QPSPStream;

public interface Frame {
    public long getBlockingSeq();
    public boolean tryExecute();
    
    public QPSPStream getStream();
}
