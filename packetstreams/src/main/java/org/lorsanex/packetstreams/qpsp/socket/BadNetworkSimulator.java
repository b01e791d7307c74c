/*
 * Wraps another UDPSocket and degrades only outgoing traffic. Sends over 1480 bytes are dropped,
 * and a leaky-bucket buffer drops traffic beyond the set rate. Packets that pass can be lost or
 * duplicated at random, and each copy is delivered later on a Timer thread. Receives pass straight
 * through.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BadNetworkSimulator implements UDPSocket {
    private static final int PACKET_OVERHEAD = 20 + 8; // IPv4 + UDP
    private final UDPSocket actual;
    private final int mss = 1480;
    private final Random random = new Random();
    private final double lossRate;
    private final double duplicateProbability;
    private final int minDelay;
    private final int maxDelay;
    private final int bytesPerSecond;
    private final int networkBuffer;
    private final Timer timer = new Timer();
    private int networkBufferSize = 0;
    private long networkBufferTime = System.currentTimeMillis();
    /**
     * Starts closed, so open must be called first; close makes pending timer tasks discard their
     * packets.
     */
    private boolean closed = true;
    private int packetsTransmitted = 0;
    private long bytesTransmitted = 0;
    private int packetsTransmittedAfterRateLimiting = 0;
    private long bytesTransmittedAfterRateLimiting = 0;
    
    public BadNetworkSimulator(UDPSocket actual, double lossRate, double duplicateProbability, int minDelay, int maxDelay, int bytesPerSecond, int networkBuffer) {
        this.actual = actual;
        this.lossRate = lossRate;
        this.duplicateProbability = duplicateProbability;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.bytesPerSecond = bytesPerSecond;
        // The buffer also covers the bytes in flight during the delay window. At 100000 B/s,
        // delays of 20-80 ms and a 10000 base, this gives 10000 + 100000*100/1000 = 20000. The
        // long cast keeps the product from overflowing.
        this.networkBuffer = networkBuffer + (int) ((long) bytesPerSecond * (minDelay + maxDelay) / 1000);
    }
    
    @Override
    public void open() throws SocketException {
        this.closed = false;
        actual.open();
    }
    
    @Override
    public void close() {
        this.closed = true;
        actual.close();
    }
    
    @Override
    public DatagramPacket receive() throws IOException {
        return actual.receive();
    }
    
    @Override
    public void send(DatagramPacket packet) throws IOException {
        // Maximum segment size exceeded!
        if(packet.getLength() > mss) {
            System.out.println("Dropped packet due to exceeding MSS");
            return;
        }
        
        // Counted before rate limiting, so packets it rejects still show in these totals, but
        // packets dropped for MSS do not.
        packetsTransmitted++;
        bytesTransmitted += packet.getLength();
        
        // Rate limiting: the simulated network buffer is full
        if(!tryToSendBytes(packet.getLength())) {
            System.out.println("Dropped packet due to rate limiting");
            return;
        }
        packetsTransmittedAfterRateLimiting++;
        bytesTransmittedAfterRateLimiting += packet.getLength();
        
        // Random packet loss
        if(this.random.nextDouble() < this.lossRate) {
            // Loss is rolled after the buffer accepted the bytes, so a lost packet still fills the
            // bucket.
            System.out.println("Dropped packet");
            return;
        }
        
        // Send, possibly more than once
        int count = 0;
        // Runs at least once, and copies get independent delays, so they can arrive out of order.
        do {
            if(count > 0)
                System.out.println("Duplicated packet");
            
            // Serialization time plus latency. A 1400-byte packet at 100000 B/s takes
            // 1000*1428/100000 = 14 ms, so delays of 20-80 give 34-94 ms. nextInt needs maxDelay
            // >= minDelay.
            int delay = 1000 * (packet.getLength() + PACKET_OVERHEAD) / this.bytesPerSecond
                    + minDelay + this.random.nextInt(maxDelay - minDelay + 1);
            timer.schedule(new TransmissionTimerTask(packet), delay);
            count++;
        } while(random.nextDouble() < this.duplicateProbability);
    }
    
    @Override
    public int getTotalPacketsTransmitted() {
        return packetsTransmitted;
    }
    
    @Override
    public long getTotalDataTransmitted() {
        return bytesTransmitted;
    }
    
    @Override
    public int getTotalPacketsReceived() {
        return actual.getTotalPacketsReceived();
    }
    
    @Override
    public long getTotalDataReceived() {
        return actual.getTotalDataReceived();
    }
    
    public int getTotalPacketsTransmittedAfterRateLimiting() {
        return packetsTransmittedAfterRateLimiting;
    }
    
    public long getTotalDataTransmittedAfterRateLimiting() {
        return bytesTransmittedAfterRateLimiting;
    }
    
    private boolean tryToSendBytes(int bytes) {
        long now = System.currentTimeMillis();
        
        int millis = (int)(now - networkBufferTime);
        // Drains linearly since the last accepted send: 5000 bytes after 20 ms at 100000 B/s
        // leaves 3000, never below zero.
        int bytesInFlight = (int) Math.max(0, networkBufferSize - (long) millis * bytesPerSecond / 1000);
        
        if(bytesInFlight + bytes > networkBuffer)
            return false;
        // Only accepted sends update the bucket; a rejection leaves it untouched.
        networkBufferSize = bytesInFlight + bytes;
        networkBufferTime = now;
        return true;
    }
    
    private class TransmissionTimerTask extends TimerTask {
        private final DatagramPacket packet;

        public TransmissionTimerTask(DatagramPacket packet) {
            this.packet = packet;
        }
        
        @Override
        public void run() {
            if(closed)
                return;
            
            try {
                // Runs on the timer thread, so errors are printed rather than thrown.
                actual.send(packet);
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
