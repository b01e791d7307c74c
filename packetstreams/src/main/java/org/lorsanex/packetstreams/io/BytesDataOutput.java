package org.lorsanex.packetstreams.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Growing byte buffer with the encodings of the protocol: variable-length integers are LEB128,
 * fixed-length ones big-endian.
 */
public class BytesDataOutput {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void writeUByte(int value) {
		data.write(value);
	}

	/**
	 * Writes the int as an unsigned 32-bit value.
	 */
	public void writeVarUInt(int value) {
		writeVarULong(value & 0xFFFFFFFFL);
	}

	public void writeVarULong(long value) {
		while ((value & ~0x7FL) != 0) {
			data.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		data.write((int) value);
	}

	/**
	 * Signed, zigzag encoded, so that small negative values stay short.
	 */
	public void writeVarInt(int value) {
		writeVarUInt((value << 1) ^ (value >> 31));
	}

	public void writeULong(long value) {
		for (int shift = 56; shift >= 0; shift -= 8)
			data.write((int) (value >> shift));
	}

	public void writeUUID(UUID value) {
		writeULong(value.getMostSignificantBits());
		writeULong(value.getLeastSignificantBits());
	}

	public void writeRawBytes(byte[] bytes) {
		data.write(bytes, 0, bytes.length);
	}

	public void writeByteArray(byte[] bytes) {
		writeVarUInt(bytes.length);
		writeRawBytes(bytes);
	}

	public void writeString(String value) {
		writeByteArray(value.getBytes(StandardCharsets.UTF_8));
	}

	public int length() {
		return data.size();
	}

	public byte[] toByteArray() {
		return data.toByteArray();
	}
}
