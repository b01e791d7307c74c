package org.lorsanex.packetstreams.qpsp;

import java.util.Arrays;

/**
 * Multiplexes several streams over a single packet. Streams are resumed when they have data available and are
 * dropped from the active list once they have nothing left to send. Data is taken from the streams according to
 * their priorities.
 */
public class StreamMultiplexer {
    private Stream[] activeStreams = new Stream[4];
    private int activeStreamCount = 0;
    
    public void onPriorityChanged(Stream stream) {
        sort();
    }
    
    public int peekPriority() {
        return activeStreamCount == 0 
                ? Integer.MIN_VALUE 
                : activeStreams[0].getPriority();
    }
    
    /**
     * Resumes the given stream. This does NOT send the stream immediately! The stream will simply be added to the list
     * of active streams. Next should be called to fetch data from the streams.
     * 
     * @param stream The stream to resume
     */
    public void resume(Stream stream) {
        // Find where we should put this stream
        int position = getInsertPosition(stream);
        if(position == -1)
            return;
        
        // Ensure capacity
        if(activeStreamCount == activeStreams.length)
            activeStreams = Arrays.copyOf(activeStreams, activeStreams.length * 2);

        // Shift indices back and insert
        for(int i = activeStreamCount; i > position; i--)
            activeStreams[i] = activeStreams[i - 1];
        activeStreams[position] = stream;
        activeStreamCount++;
    }
    
    public String getActive() {
        StringBuilder active = new StringBuilder();
        for(int i = 0; i < activeStreamCount; i++) {
            if(i > 0)
                active.append(", ");
            active.append(activeStreams[i].getId());
        }
        return active.toString();
    }
    
    private int getInsertPosition(Stream stream) {
        if(activeStreamCount == 0)
            return 0;
        
        // Linear searches for insert position
        // Breaks early if encounters stream already in array
        for(int i = 0; i < activeStreamCount; i++) {
            if(activeStreams[i] == stream)
                return -1;
            if(stream.getPriority() > activeStreams[i].getPriority())
                return i;
        }
        return activeStreamCount;
    }
    
    public FrameData next(int availableSpaceInPacket) {
        FrameData result = null;
        
        // Iterate over all active streams
        int removed = 0;
        for(int i = 0; i < activeStreamCount; i++) {
            
            // Shift streams over indices
            if(removed != 0)
                activeStreams[i - removed] = activeStreams[i];

            // Take a frame from the first stream that has one; streams that had nothing to send are removed
            if(result == null) {
                result = activeStreams[i].next(availableSpaceInPacket);
                if(result == null)
                    removed++;
            }
        }
        activeStreamCount -= removed;
        return result;
    }
    
    /**
     * Sort active streams in descending priority, so that the streams that should be sent first are at the start of
     * the array.
     */
    private void sort() {
        Arrays.sort(activeStreams, 0, activeStreamCount, (first, second) -> second.getPriority() - first.getPriority());
    }
    
    public static interface Stream {
        public int getId();
        public int getPriority();
        public FrameData next(int availableSpaceInPacket);
    }
}
