package com.calbetra.services.data;

import java.time.OffsetDateTime;

/**
 * An artifact of a product, stored in the product's archive.
 *
 */
public interface ProductArtifact {

	/**
	 * @return The product of this artifact.
	 */
	Product getProduct();

	/**
	 * @return The name of this artifact, its entry name in the archive.
	 */
	String getName();

	/**
	 * @return The type of this artifact.
	 */
	ProductArtifactType getArtifactType();

	/**
	 * @return The mime type.
	 */
	String getMimeType();

	/**
	 * @return The description.
	 */
	String getDescription();

	/**
	 * @return The size in bytes.
	 */
	Long getSize();

	/**
	 * @return The date of creation.
	 */
	OffsetDateTime getCreationDate();
}
