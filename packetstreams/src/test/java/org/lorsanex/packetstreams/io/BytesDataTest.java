/*
 * Writes every kind of value through BytesDataOutput and reads it back with the matching
 * BytesDataInput reader. It checks that the static length helpers match what the writer emits, and
 * that short or overlong input throws ArrayIndexOutOfBoundsException.
 */
package org.lorsanex.packetstreams.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class BytesDataTest {
	@Test
	void everyEncodingReadsBackAsWritten() {
		UUID id = UUID.randomUUID();
		BytesDataOutput output = new BytesDataOutput();
		output.writeUByte(200);
		// -1 written as an unsigned var int reads back as -1, so all 32 bits survive the round
		// trip.
		output.writeVarUInt(-1);
		output.writeVarULong(Long.MAX_VALUE);
		output.writeVarInt(-3);
		output.writeULong(0x0102030405060708L);
		output.writeUUID(id);
		output.writeByteArray(new byte[] { 1, 2 });
		// Non-ASCII letters check that readString gives back the same characters.
		output.writeString("grüß");
		output.writeRawBytes(new byte[] { 9 });

		BytesDataInput input = new BytesDataInput(output.toByteArray());
		assertEquals(200, input.readUByte());
		assertEquals(-1, input.readVarUInt());
		assertEquals(Long.MAX_VALUE, input.readVarULong());
		assertEquals(-3, input.readVarInt());
		assertEquals(0x0102030405060708L, input.readULong());
		assertEquals(id, input.readUUID());
		assertArrayEquals(new byte[] { 1, 2 }, input.readByteArray());
		assertEquals("grüß", input.readString());
		assertArrayEquals(new byte[] { 9 }, input.readRawBytes(1));
		assertFalse(input.hasMore());
		// After the last read the offset equals the written length, so no reader took too many or
		// too few bytes.
		assertEquals(output.length(), input.getCurrentOffset());
	}

	@Test
	void lengthsMatchTheVariableEncodings() {
		// The values sit on either side of 2^7 and 2^14, with one large value and -1L at the top
		// of the unsigned range.
		for (long value : new long[] { 0, 127, 128, 16383, 16384, 1L << 35, -1L }) {
			BytesDataOutput output = new BytesDataOutput();
			output.writeVarULong(value);
			assertEquals(output.length(), BytesDataInput.getVarULongLength(value));
		}
		BytesDataOutput output = new BytesDataOutput();
		output.writeVarUInt(Integer.MIN_VALUE);
		// Integer.MIN_VALUE, taken as unsigned, needs the longest var int form: 5 bytes.
		assertEquals(5, output.length());
		assertEquals(5, BytesDataInput.getVarUIntLength(Integer.MIN_VALUE));
		assertEquals(1, BytesDataInput.getVarUIntLength(127));
	}

	@Test
	void readingPastTheEndThrows() {
		// An empty input has no byte to read.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BytesDataInput(new byte[0]).readUByte());
		// Four bytes are asked for and only three exist.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BytesDataInput(new byte[3]).readRawBytes(4));
		// The single byte 0x80 is not a complete var long.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BytesDataInput(new byte[] { (byte) 0x80 }).readVarULong());
		// a length that claims more bytes than there are
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BytesDataInput(new byte[] { 5, 1, 2 }).readByteArray());
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BytesDataInput(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F }).readString());
	}
}
