/*
 * Detached annex record. Only the content version is fixed at construction. Every other field
 * starts null, is set one by one after creation and is returned exactly as stored, with no checks
 * or defaults, so a record read before its setters run returns nulls.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * The metadata of an annex, detached from the persistence layer.
 *
 */
public class AnnexMetadata implements Annex, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The only final field and the only constructor argument. There is no setter, so a different
	 * content version needs a new instance.
	 */
	private final int contentVersion;
	/**
	 * Null until set. The class does not override equals, so two instances with the same id stay
	 * distinct in equals checks and hash sets.
	 */
	private Long id;
	private String name;
	/**
	 * Serializing this object also serializes the referenced product, which therefore must be
	 * serializable too.
	 */
	private Product product;
	private String description;
	private String mimeType;
	/**
	 * A boxed Long, so null means no size was recorded. Unboxing a null size, for example by
	 * adding it to a long, throws NullPointerException.
	 */
	private Long size;
	private String type;
	private String source;
	/**
	 * Both dates keep their UTC offset, so equals on two of them also compares offsets, while
	 * isBefore and isAfter compare only the instant.
	 */
	private OffsetDateTime creationDate;
	private OffsetDateTime lastChangeDate;

	/**
	 * Creates the metadata of an annex.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 */
	public AnnexMetadata(int contentVersion) {
		this.contentVersion = contentVersion;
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
	public Long getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            The id.
	 */
	public void setId(Long id) {
		this.id = id;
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
	public Product getProduct() {
		return product;
	}

	/**
	 * Sets the product.
	 * 
	 * @param product
	 *            The product.
	 */
	public void setProduct(Product product) {
		this.product = product;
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

	@Override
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

	@Override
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
