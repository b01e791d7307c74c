/*
 * Cursor over a byte array where each read advances one shared offset, so fields must be read in
 * the order they were written. Variable-length integers are seven bits per byte, low group first,
 * with the top bit marking that more follow; signed ones are zigzag, fixed ones big-endian.
 */
package org.lorsanex.packetstreams.io;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads what BytesDataOutput writes. Reading past the end throws ArrayIndexOutOfBoundsException,
 * which the protocol treats as a malformed packet.
 */
public class BytesDataInput {
	private final byte[] data;
	private int offset = 0;

	public BytesDataInput(byte[] data) {
		this.data = data;
	}

	public static int getVarUIntLength(int value) {
		return getVarULongLength(value & 0xFFFFFFFFL);
	}

	/**
	 * Counts seven-bit groups: 127 fits one byte, 300 needs two, and getVarUIntLength treats -1 as
	 * 0xFFFFFFFF, five bytes.
	 */
	public static int getVarULongLength(long value) {
		int length = 1;
		while ((value & ~0x7FL) != 0) {
			value >>>= 7;
			length++;
		}
		return length;
	}

	public byte[] getData() {
		return data;
	}

	public int getCurrentOffset() {
		return offset;
	}

	public boolean hasMore() {
		return offset < data.length;
	}

	public int readUByte() {
		return data[offset++] & 0xFF;
	}

	public int readVarUInt() {
		return (int) readVarULong();
	}

	public long readVarULong() {
		long result = 0;
		// At most ten bytes (shifts 0 to 63); the bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
		for (int shift = 0; shift < 64; shift += 7) {
			int value = readUByte();
			result |= (long) (value & 0x7F) << shift;
			if ((value & 0x80) == 0)
				return result;
		}
		throw new ArrayIndexOutOfBoundsException("variable-length integer too long");
	}

	public int readVarInt() {
		int value = readVarUInt();
		// Undoes zigzag: 3 gives 1 ^ -1 = -2, and 4 gives 2 ^ 0 = 2.
		return (value >>> 1) ^ -(value & 1);
	}

	public long readULong() {
		long result = 0;
		for (int i = 0; i < 8; i++)
			result = (result << 8) | readUByte();
		return result;
	}

	public UUID readUUID() {
		return new UUID(readULong(), readULong());
	}

	public byte[] readRawBytes(int length) {
		// A length from readVarUInt above 2^31-1 arrives negative, so both checks are needed
		// before copying.
		if (length < 0 || length > data.length - offset)
			throw new ArrayIndexOutOfBoundsException("reading " + length + " bytes past the end");
		byte[] result = Arrays.copyOfRange(data, offset, offset + length);
		offset += length;
		return result;
	}

	public byte[] readByteArray() {
		return readRawBytes(readVarUInt());
	}

	public String readString() {
		return new String(readByteArray(), StandardCharsets.UTF_8);
	}
}
