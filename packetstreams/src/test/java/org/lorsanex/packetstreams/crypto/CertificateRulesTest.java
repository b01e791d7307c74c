/*
 * Builds nodes with a null key and empty signature bytes, then checks three things: which names a
 * hostname pattern authorizes, the time range isValid accepts, and that validate rejects a child
 * lying outside its parent's time range or names.
 */
package org.lorsanex.packetstreams.crypto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The name and validity-window rules, which need no crypto provider: both are checked before
 * any signature.
 */
class CertificateRulesTest {
	private static CertificateChainNode node(String hostname, long validFrom, long validDuration) {
		// The second argument is null and the last is an empty array; none of these tests reach
		// the signature.
		return new CertificateChainNode(hostname, null, validFrom, validDuration, new byte[0]);
	}

	@Test
	void namesAreAuthorizedByExactAndWildcardNames() {
		assertTrue(node("example.com", 0, 1).authorizes("example.com"));
		assertFalse(node("example.com", 0, 1).authorizes("www.example.com"));
		// The pattern "***" authorizes any name.
		assertTrue(node("***", 0, 1).authorizes("anything.at.all"));

		CertificateChainNode single = node("*.example.com", 0, 1);
		assertTrue(single.authorizes("www.example.com"));
		// "*." covers exactly one extra label: a.b.example.com fails, and so does the bare domain.
		assertFalse(single.authorizes("a.b.example.com"));
		assertFalse(single.authorizes("example.com"));
		assertFalse(single.authorizes("www.example.org"));
		// A pattern string offered as a name is not covered by the narrower pattern.
		assertFalse(single.authorizes("**.example.com"));

		CertificateChainNode any = node("**.example.com", 0, 1);
		assertTrue(any.authorizes("a.b.example.com"));
		// "**." covers any depth of labels, including none.
		assertTrue(any.authorizes("example.com"));
		assertFalse(any.authorizes("www.example.org"));
	}

	@Test
	void validityWindowIsHalfOpen() {
		CertificateChainNode node = node("example.com", 1000, 500);
		assertFalse(node.isValid("example.com", 999));
		assertTrue(node.isValid("example.com", 1000));
		assertTrue(node.isValid("example.com", 1499));
		// 1000 + 500 = 1500, so 1499 is the last accepted time and 1500 is already outside.
		assertFalse(node.isValid("example.com", 1500));
		assertFalse(node.isValid("other.com", 1200));
	}

	@Test
	void childMustStayInsideItsIssuer() {
		CertificateChainNode parent = node("**.example.com", 1000, 500);
		// The child ends at 1200 + 400 = 1600, past the parent's end at 1500.
		assertFalse(node("www.example.com", 1200, 400).validate(parent));
		// The child starts at 900, before the parent's start at 1000.
		assertFalse(node("www.example.com", 900, 100).validate(parent));
		// The times fit (1200 to 1500), but the name is outside **.example.com.
		assertFalse(node("www.example.org", 1200, 300).validate(parent));
	}
}
