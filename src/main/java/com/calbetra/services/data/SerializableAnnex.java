/*
 * Describes one annex as the archive's metadata entry records it: name, type, description, mime
 * type, size, source and two timestamps. It is a plain mutable bean, serializable because every
 * field is a String, a Long or an OffsetDateTime. All fields start null.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * An annex as the metadata entry of an archive holds it.
 *
 */
public class SerializableAnnex implements Serializable {

	/**
	 * Fixed at 1. A field added later reads as null from a stream written before it existed, and a
	 * removed field's stored value is ignored.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String description;
	private String mimeType;
	/**
	 * A Long, so the size may be null. Callers that unbox it must check for null first.
	 */
	private Long size;
	/**
	 * Free text stored as given. This class defines no fixed set of values for it.
	 */
	private String source;
	/**
	 * The creation time and the last-change time are kept separately. Nothing here prevents the
	 * last change from preceding the creation.
	 */
	private OffsetDateTime creationDate;
	private OffsetDateTime lastChangeDate;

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
	 * Returns the type.
	 * 
	 * @return The type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            The type.
	 */
	public void setType(String type) {
		this.type = type;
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
	 * Returns the source.
	 * 
	 * @return The source.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Sets the source.
	 * 
	 * @param source
	 *            The source.
	 */
	public void setSource(String source) {
		this.source = source;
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

	/**
	 * Returns the last change date.
	 * 
	 * @return The last change date.
	 */
	public OffsetDateTime getLastChangeDate() {
		return lastChangeDate;
	}

	/**
	 * Sets the last change date.
	 * 
	 * @param lastChangeDate
	 *            The last change date.
	 */
	public void setLastChangeDate(OffsetDateTime lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}
}
