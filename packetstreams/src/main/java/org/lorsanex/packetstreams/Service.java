/*
 * Reports service metadata and builds a ServiceStream from an opened stream and its initial bytes.
 */
package org.lorsanex.packetstreams;

public interface Service {
	public ServiceMeta getMeta();

	public ServiceStream open(PacketStream stream, byte[] data);
}
