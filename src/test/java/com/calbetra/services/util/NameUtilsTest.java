/*
 * Checks that escapeForRegex makes a location match literally, and that toProductName replaces
 * invalid characters while keeping valid names.
 */
package com.calbetra.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameUtilsTest {

	@Test
	void escapedLocationsMatchLiterallyInAnyCase() {
		// The backslashes and the dot are escaped, so v1x0 fails, while (?i) lets a different
		// letter case pass.
		String pattern = String.format("(?i)^%s$", NameUtils.escapeForRegex("C:\\Data\\v1.0"));

		assertTrue("c:\\DATA\\v1.0".matches(pattern));
		assertFalse("C:\\Data\\v1x0".matches(pattern));
	}

	@Test
	void productNamesReplaceInvalidCharactersAndKeepValidNames() {
		// The space and the exclamation mark both become underscores, while letters, digits, dash,
		// underscore and dot are kept.
		assertEquals("My_Case_.zip", NameUtils.toProductName("My Case!.zip"));
		assertEquals("Case-1_a.zip", NameUtils.toProductName("Case-1_a.zip"));
	}
}
