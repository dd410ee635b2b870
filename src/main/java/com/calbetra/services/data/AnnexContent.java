/*
 * Plain mutable carrier that pairs an annex's raw bytes with its id and metadata. All three fields
 * start null and are set independently, so nothing keeps this id equal to the metadata's id.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * The content of an annex.
 *
 */
public class AnnexContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * The array is stored and returned as the same reference, so a caller's change to it shows
	 * through every holder of this object.
	 */
	private byte[] content;
	/**
	 * Serialization succeeds only when the Annex given here is itself Serializable, as
	 * AnnexMetadata is; otherwise it throws NotSerializableException.
	 */
	private Annex annexMetadata;

	/**
	 * Returns the id of the annex.
	 * 
	 * @return The id of the annex.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Sets the id of the annex.
	 * 
	 * @param id
	 *            The id of the annex.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Returns the content.
	 * 
	 * @return The content.
	 */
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

	/**
	 * Returns the metadata of the annex.
	 * 
	 * @return The metadata of the annex.
	 */
	public Annex getAnnexMetadata() {
		return annexMetadata;
	}

	/**
	 * Sets the metadata of the annex.
	 * 
	 * @param annexMetadata
	 *            The metadata of the annex.
	 */
	public void setAnnexMetadata(Annex annexMetadata) {
		this.annexMetadata = annexMetadata;
	}
}
