package org.lorsanex.packetstreams.qpsp;

/**
 * The bundled frames of one packet, as they are sent and, when lost, sent again.
 */
public class QPSPPacket {
	public final int priority;
	public final byte[] data;
	public final boolean lossy;
	public final boolean keepalive;
	public boolean acknowledged = false;

	public QPSPPacket(int priority, byte[] data, boolean lossy, boolean keepalive) {
		this.priority = priority;
		this.data = data;
		this.lossy = lossy;
		this.keepalive = keepalive;
	}
}
