/*
 * One NACKed sequence range, given by its starting sequence number and a length.
 */
package org.lorsanex.packetstreams.qpsp;

public class NackRange {
	public final long seq;
	public final int length;

	public NackRange(long seq, int length) {
		this.seq = seq;
		this.length = length;
	}
}
