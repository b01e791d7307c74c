/*
 * Final-field holder for one frame's payload, priority, sequence number and lossy/keepalive flags;
 * the payload array is kept by reference.
 */
package org.lorsanex.packetstreams.qpsp;

public class FrameData {
	public final int priority;
	public final long seq;
	public final byte[] data;
	public final boolean lossy;
	public final boolean keepalive;

	public FrameData(int priority, long seq, byte[] data, boolean lossy, boolean keepalive) {
		this.priority = priority;
		this.seq = seq;
		this.data = data;
		this.lossy = lossy;
		this.keepalive = keepalive;
	}
}
