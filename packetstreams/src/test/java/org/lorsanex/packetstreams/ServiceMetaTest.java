/*
 * Checks that ServiceMeta's checksum is equal for equal constructor values. It also checks that
 * the checksum changes when any single one of them changes: the byte array, either int, or the
 * UUID.
 */
package org.lorsanex.packetstreams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ServiceMetaTest {
	@Test
	void checksumFollowsEveryValue() {
		UUID id = UUID.randomUUID();
		int checksum = new ServiceMeta(id, 1, -2, new byte[] { 1 }).checksum();
		assertEquals(checksum, new ServiceMeta(id, 1, -2, new byte[] { 1 }).checksum());
		assertNotEquals(checksum, new ServiceMeta(id, 1, -2, new byte[] { 2 }).checksum());
		assertNotEquals(checksum, new ServiceMeta(id, 1, 3, new byte[] { 1 }).checksum());
		assertNotEquals(checksum, new ServiceMeta(id, 0, -2, new byte[] { 1 }).checksum());
		// A second random UUID, so only the id differs from the first value.
		assertNotEquals(checksum, new ServiceMeta(UUID.randomUUID(), 1, -2, new byte[] { 1 }).checksum());
	}
}
