/*
 * Outgoing frame contract: byte length, plus plain and fragmented encodings.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import org.lorsanex.packetstreams.qpsp.FrameData;

public interface OutgoingFrame {
    public int length();
    public FrameData encode();
    public FrameData encodeAsFragmented();
}
