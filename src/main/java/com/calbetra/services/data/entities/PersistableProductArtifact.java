/*
 * Serializable value that stores one product artifact inside its product's record: type, name,
 * description, mime type, size and creation date. The type is a string, so its only link to
 * ProductArtifactType is the value that the writing code puts in. The archive form holds the enum
 * instead, so converting between them means mapping names to enum values.
 */
package com.calbetra.services.data.entities;

import java.io.Serializable;
import java.time.OffsetDateTime;

import org.dizitart.no2.objects.InheritIndices;

/**
 * Persistence entity class of the artifacts of a product, held inside the product, without an id of
 * its own. The subclasses set the type; an artifact read back from the database is of this class, with its type
 * as stored.
 *
 */
@InheritIndices
public class PersistableProductArtifact implements Serializable {

	/**
	 * Fixed so that stored artifacts stay readable by Java serialization after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Any string is accepted; a value that matches no ProductArtifactType constant is stored
	 * without complaint, and turning it back into the enum is left to the reader.
	 */
	private String artifactType;
	private String name;
	private String description;
	private String mimeType;
	/**
	 * Boxed, so an unknown size is null rather than 0.
	 */
	private Long size;
	private OffsetDateTime creationDate;

	/**
	 * Returns the type of this artifact, the name of a ProductArtifactType.
	 * 
	 * @return The type of this artifact, the name of a ProductArtifactType.
	 */
	public String getArtifactType() {
		return artifactType;
	}

	/**
	 * Sets the type of this artifact, the name of a ProductArtifactType.
	 * 
	 * @param artifactType
	 *            The type of this artifact, the name of a ProductArtifactType.
	 */
	public void setArtifactType(String artifactType) {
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
