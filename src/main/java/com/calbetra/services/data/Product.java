package com.calbetra.services.data;

import java.time.OffsetDateTime;
import java.util.Optional;

/**
 * A product: its record and its archive, named as the product, at its location.
 *
 */
public interface Product {

	/**
	 * @return The id of this product.
	 */
	Long getId();

	/**
	 * @return The name of this product, the file name of its archive.
	 */
	String getName();

	/**
	 * @return The folder of the archive, if set.
	 */
	Optional<String> getLocation();

	/**
	 * @return The user of this product.
	 */
	User getUser();

	/**
	 * @return The meta version.
	 */
	String getMetaVersion();

	/**
	 * @return The name of the metadata entry of the archive.
	 */
	String getMetadataName();

	/**
	 * @return The name of the annexes container of the archive.
	 */
	String getAnnexesContainerName();

	/**
	 * @return The name of the artifacts container of the archive.
	 */
	String getArtifactsContainerName();

	/**
	 * @return The application year.
	 */
	Integer getApplicationYear();

	/**
	 * @return The product year.
	 */
	Integer getProductYear();

	/**
	 * @return The remarks.
	 */
	String getRemarks();

	/**
	 * @return The date of creation.
	 */
	OffsetDateTime getCreationDate();

	/**
	 * @return The date of the last change.
	 */
	OffsetDateTime getLastChangeDate();

	/**
	 * @return The product identifier.
	 */
	String getProductIdentifier();

	/**
	 * @return The owner identifier.
	 */
	String getProductOwner();

	/**
	 * @return The date of the last submission.
	 */
	OffsetDateTime getSubmissionDate();

	/**
	 * @return The status.
	 */
	String getProductStatus();

	/**
	 * @return The subtype.
	 */
	String getProductSubtype();

	/**
	 * @return The user who last changed this product.
	 */
	String getLastChangeUser();

	/**
	 * @return The artifact holding the content of this product.
	 */
	ProductBinArtifactMetadata getProductBinArtifact();
}
