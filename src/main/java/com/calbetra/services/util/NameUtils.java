/*
 * Static helpers that quote text for regular expressions and turn an archive file name into a
 * product name.
 */
package com.calbetra.services.util;

import java.util.regex.Pattern;

/**
 * Helpers for product and archive names.
 *
 */
public final class NameUtils {

	/**
	 * The characters that a product name may not hold.
	 */
	private static final Pattern INVALID_PRODUCT_NAME_CHARACTERS = Pattern.compile("[^A-Za-z0-9_.-]");

	/**
	 * Private so that the helper class is never instantiated.
	 */
	private NameUtils() {
	}

	/**
	 * Escapes a text so that a regular expression matches it literally.
	 * 
	 * @param text
	 *            The text, for example a location with '\' or '.'.
	 * @return The text, quoted for a regular expression.
	 */
	public static String escapeForRegex(String text) {
		return Pattern.quote(text);
	}

	/**
	 * Returns the product name for the file name of an archive: each character other than a
	 * letter, a digit, '_', '-' or '.' becomes '_'. A valid name comes back unchanged.
	 * 
	 * @param archiveName
	 *            The file name of the archive.
	 * @return The product name.
	 */
	public static String toProductName(String archiveName) {
		// The pattern matches each disallowed character on its own, so 'My Case(1).zip' becomes
		// 'My_Case_1_.zip'; a null name throws from the matcher.
		return INVALID_PRODUCT_NAME_CHARACTERS.matcher(archiveName).replaceAll("_");
	}
}
