package org.lorsanex.packetstreams.qpsp.frames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorsanex.packetstreams.qpsp.QPSPStream;

/**
 * Runs received frames, holding those that must wait. After each frame that runs, the held ones
 * are tried again until none moves; one held frame does not block the others.
 */
public class FrameQueue {
    private final List<Frame> held = new ArrayList<>();
    private boolean running = false;
    
    public void offer(Frame frame) {
        held.add(frame);
        // a running frame may offer another: the loop below picks it up
        if (running)
            return;
        
        running = true;
        try {
            boolean moved = true;
            while (moved) {
                moved = false;
                for (int i = 0; i < held.size();) {
                    if (held.get(i).tryExecute()) {
                        held.remove(i);
                        moved = true;
                    } else {
                        i++;
                    }
                }
            }
        } finally {
            running = false;
        }
    }
    
    /**
     * For each stream with held frames, the lowest seq they wait for.
     */
    public Map<QPSPStream, Long> getBlockingSeq() {
        Map<QPSPStream, Long> result = new HashMap<>();
        for (Frame frame : held) {
            if (frame.getStream() != null)
                result.merge(frame.getStream(), frame.getBlockingSeq(), Math::min);
        }
        return result;
    }
}
