/*
 * Immutable holder for the recommended size passed to ServiceStream.next.
 */
package org.lorsanex.packetstreams;

public class PacketHints {
	public final int recommendedSize;
	
	public PacketHints(int recommendedSize) {
		this.recommendedSize = recommendedSize;
	}
}
