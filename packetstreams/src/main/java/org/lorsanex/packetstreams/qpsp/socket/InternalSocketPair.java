/*
 * Two in-memory endpoints over two shared queues. getA and getB pass the queues in opposite
 * orders, so the endpoints see them crossed. Each call makes a new endpoint on the same queues.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import java.net.DatagramPacket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class InternalSocketPair {
    private final BlockingQueue<DatagramPacket> queueA = new LinkedBlockingQueue<>();
    private final BlockingQueue<DatagramPacket> queueB = new LinkedBlockingQueue<>();
    
    public InternalSocket getA() {
        return new InternalSocket(queueA, queueB);
    }
    
    public InternalSocket getB() {
        return new InternalSocket(queueB, queueA);
    }
}
