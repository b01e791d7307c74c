package org.lorsanex.packetstreams;

import java.util.UUID;
import java.util.zip.CRC32;

import org.lorsanex.packetstreams.io.BytesDataOutput;

/**
 * Describes a service; a client may cache it to open the service quickly. The checksum tells both
 * sides whether the client's copy is current.
 */
public class ServiceMeta {
	public final UUID id;
	public final int flags;
	public final int defaultPriority;
	public final byte[] data;

	public ServiceMeta(UUID id, int flags, int defaultPriority, byte[] data) {
		this.id = id;
		this.flags = flags;
		this.defaultPriority = defaultPriority;
		this.data = data;
	}

	public int checksum() {
		BytesDataOutput output = new BytesDataOutput();
		output.writeUUID(id);
		output.writeVarUInt(flags);
		output.writeVarInt(defaultPriority);
		output.writeByteArray(data);

		CRC32 crc = new CRC32();
		crc.update(output.toByteArray());
		return (int) crc.getValue();
	}
}
