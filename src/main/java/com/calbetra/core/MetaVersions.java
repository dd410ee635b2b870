/*
 * Holds a fixed list of readable meta versions, and the example takes its first element as the
 * meta version of a new product.
 */
package com.calbetra.core;

import java.util.List;

/**
 * The meta versions of product archives.
 *
 */
public final class MetaVersions {

	/**
	 * List.of makes the list unmodifiable, so a caller that tries to add or remove throws
	 * UnsupportedOperationException; callers read element 0 as the version to write.
	 */
	private static final List<String> SUPPORTED_VERSIONS = List.of("1.0");

	private MetaVersions() {
	}

	/**
	 * Returns the meta versions that this code reads.
	 * 
	 * @return The meta versions that this code reads.
	 */
	public static List<String> getSupportedVersions() {
		return SUPPORTED_VERSIONS;
	}
}
