/*
 * Datagram endpoint abstraction: open it, then send and receive whole DatagramPackets. Counters
 * give total packets and bytes in each direction.
 */
package org.lorsanex.packetstreams.qpsp.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

public interface UDPSocket {
    public void open() throws SocketException;
    public void close();
    
    public DatagramPacket receive() throws IOException;
    public void send(DatagramPacket packet) throws IOException;
    
    public int getTotalPacketsTransmitted();
    public long getTotalDataTransmitted();
    public int getTotalPacketsReceived();
    public long getTotalDataReceived();
}
