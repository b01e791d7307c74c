/*
 * Supplies a default close() that calls close(reason, data) with reason 1 and an empty payload.
 */
package org.lorsanex.packetstreams;

public abstract class BasePacketStream implements PacketStream {
	@Override
	public void close() {
		close(1, new byte[0]);
	}
}
