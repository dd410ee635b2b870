/*
 * Pairs an artifact's metadata with the artifact's raw bytes, and implements ArtifactContent
 * through getContent.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * The content of an artifact of a product.
 *
 */
public class ProductArtifactContent implements ArtifactContent, Serializable {

	private static final long serialVersionUID = 1L;

	private ProductArtifact artifactMetadata;
	/**
	 * setContent stores the caller's array and getContent returns that same array. A change to it
	 * on either side shows through to the other, and null is kept as is.
	 */
	private byte[] content;

	/**
	 * Returns the metadata of the artifact.
	 * 
	 * @return The metadata of the artifact.
	 */
	public ProductArtifact getArtifactMetadata() {
		return artifactMetadata;
	}

	/**
	 * Sets the metadata of the artifact.
	 * 
	 * @param artifactMetadata
	 *            The metadata of the artifact.
	 */
	public void setArtifactMetadata(ProductArtifact artifactMetadata) {
		this.artifactMetadata = artifactMetadata;
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            The content.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}
}
