/*
 * Plain serializable holder for one product artifact's metadata as it is written into an archive:
 * type, name, mime type, description, size and creation date, each with a getter and setter and no
 * checks. The type is a ProductArtifactType value, while the persistence entity keeps it as a
 * string, so code that copies between the two must map enum values to names and back.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * An artifact as the metadata entry of an archive holds it.
 *
 */
public class SerializableProductArtifact implements Serializable {

	/**
	 * Fixed so that metadata written before a compatible field change can still be read back by
	 * Java serialization; changing it makes older metadata entries unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private ProductArtifactType artifactType;
	private String name;
	private String mimeType;
	private String description;
	/**
	 * Boxed, so an unknown size stays null rather than 0.
	 */
	private Long size;
	private OffsetDateTime creationDate;

	/**
	 * Returns the artifact type.
	 * 
	 * @return The artifact type.
	 */
	public ProductArtifactType getArtifactType() {
		return artifactType;
	}

	/**
	 * Sets the artifact type.
	 * 
	 * @param artifactType
	 *            The artifact type.
	 */
	public void setArtifactType(ProductArtifactType artifactType) {
		this.artifactType = artifactType;
	}

	/**
	 * Returns the name.
	 * 
	 * @return The name.
	 */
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

	/**
	 * Returns the mime type.
	 * 
	 * @return The mime type.
	 */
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

	/**
	 * Returns the description.
	 * 
	 * @return The description.
	 */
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

	/**
	 * Returns the size.
	 * 
	 * @return The size.
	 */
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

	/**
	 * Returns the creation date.
	 * 
	 * @return The creation date.
	 */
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
