/*
 * Base for the per-type artifact metadata classes. Each subclass passes a fixed
 * ProductArtifactType to the protected constructor, so the type and the content version are final
 * once the object is built. The remaining fields are mutable and set by callers after
 * construction. getProduct narrows the interface's Product return type to ProductMetadata, and
 * setProduct accepts only that class.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * The metadata of an artifact of a product; each type of artifact has its own subclass.
 *
 */
public abstract class ProductArtifactMetadata implements ProductArtifact, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and set only by the constructor, with no setter. A different version means building a
	 * new object.
	 */
	private final int contentVersion;
	private final ProductArtifactType artifactType;
	/**
	 * This back-reference is set on its own. Setting it does not add the artifact to any list of
	 * the product, so callers link both sides themselves.
	 */
	private ProductMetadata product;
	private String name;
	private String mimeType;
	private String description;
	/**
	 * A Long, so it may be null, and getSize passes null on unchanged. Callers that unbox it to
	 * long must check for null first.
	 */
	private Long size;
	private OffsetDateTime creationDate;

	/**
	 * Creates the metadata of an artifact.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 * @param artifactType
	 *            The type of the artifact.
	 */
	protected ProductArtifactMetadata(int contentVersion, ProductArtifactType artifactType) {
		this.contentVersion = contentVersion;
		this.artifactType = artifactType;
	}

	@Override
	public ProductMetadata getProduct() {
		return product;
	}

	/**
	 * Returns the content version.
	 * 
	 * @return The content version.
	 */
	public int getContentVersion() {
		return contentVersion;
	}

	@Override
	public ProductArtifactType getArtifactType() {
		return artifactType;
	}

	/**
	 * Sets the product.
	 * 
	 * @param product
	 *            The product.
	 */
	public void setProduct(ProductMetadata product) {
		this.product = product;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            The name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the mime type.
	 * 
	 * @param mimeType
	 *            The mime type.
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description
	 *            The description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Long getSize() {
		return size;
	}

	/**
	 * Sets the size.
	 * 
	 * @param size
	 *            The size.
	 */
	public void setSize(Long size) {
		this.size = size;
	}

	@Override
	public OffsetDateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets the creation date.
	 * 
	 * @param creationDate
	 *            The creation date.
	 */
	public void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
	}
}
