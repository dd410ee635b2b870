/*
 * Metadata for an artifact that holds a PDF receipt. Its constructor fixes the type to
 * RECEIPT_PDF, and ProductMetadata collects these in a list.
 */
package com.calbetra.services.data;

/**
 * The metadata of an artifact that holds a PDF receipt.
 *
 */
public class ReceiptArtifactMetadata extends ProductArtifactMetadata {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the metadata of an artifact of type RECEIPT_PDF.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 */
	public ReceiptArtifactMetadata(int contentVersion) {
		super(contentVersion, ProductArtifactType.RECEIPT_PDF);
	}
}
