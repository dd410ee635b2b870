package com.calbetra.services.data;

/**
 * The content of an artifact.
 *
 */
public interface ArtifactContent {

	/**
	 * @return The bytes of the content.
	 */
	byte[] getContent();
}
