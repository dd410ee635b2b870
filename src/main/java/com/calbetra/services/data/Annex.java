package com.calbetra.services.data;

import java.time.OffsetDateTime;

/**
 * An annex of a product, stored in the product's archive.
 *
 */
public interface Annex {

	/**
	 * @return The id of this annex.
	 */
	Long getId();

	/**
	 * @return The name of this annex, its entry name in the archive.
	 */
	String getName();

	/**
	 * @return The product of this annex.
	 */
	Product getProduct();

	/**
	 * @return The description.
	 */
	String getDescription();

	/**
	 * @return The mime type.
	 */
	String getMimeType();

	/**
	 * @return The size in bytes.
	 */
	Long getSize();

	/**
	 * @return The type.
	 */
	String getType();

	/**
	 * @return The source.
	 */
	String getSource();

	/**
	 * @return The date of creation.
	 */
	OffsetDateTime getCreationDate();

	/**
	 * @return The date of the last change.
	 */
	OffsetDateTime getLastChangeDate();
}
