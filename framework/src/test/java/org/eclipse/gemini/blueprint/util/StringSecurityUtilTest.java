/*
 * Tests StringSecurityUtil's encode and decode round trip under one key, including encoded text
 * wrapped over lines, and that another key does not give back the plain text.
 */
package org.eclipse.gemini.blueprint.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringSecurityUtilTest {
	/** keyed as FrameworkPropertyConfigurer keys it */
	private final StringSecurityUtil util = new StringSecurityUtil("6623419765521372578");

	@Test
	public void decodesWhatItEncodesAlsoAcrossLines() {
		String text = "a value long enough that its Base64 form is wrapped over more than one line: 0123456789";
		String encoded = util.encode(text);
		assertNotEquals(text, encoded);
		assertTrue(encoded, encoded.contains("\n"));
		assertEquals(text, util.decode(encoded));
		// sun.misc.BASE64Encoder ended its lines with \n alone
		assertEquals(text, util.decode(encoded.replace("\r\n", "\n")));
	}

	@Test
	public void anotherKeyDoesNotDecodeIt() {
		String encoded = util.encode("secret");
		String other;
		// A wrong key may fail or yield other text; either passes, so a failure becomes null.
		try {
			other = new StringSecurityUtil("another key of 24 bytes!").decode(encoded);
		} catch (RuntimeException e) {
			other = null;
		}
		assertNotEquals("secret", other);
	}
}
