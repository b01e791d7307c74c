/*
 * Supplies outgoing payloads on request and handles connect, receive and close events.
 */
package org.lorsanex.packetstreams;

public interface ServiceStream {
	public byte[] next(PacketHints hints);
	public void onConnected();
	public void onReceived(byte[] data);
	public void onConnectionClosed(int reason, byte[] data);
}
