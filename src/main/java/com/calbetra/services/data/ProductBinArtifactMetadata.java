/*
 * Metadata for the artifact that holds the product's own content. Its constructor fixes the type
 * to PRODUCT_BIN, and ProductMetadata keeps at most one of these.
 */
package com.calbetra.services.data;

/**
 * The metadata of an artifact that holds the product's content.
 *
 */
public class ProductBinArtifactMetadata extends ProductArtifactMetadata {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the metadata of an artifact of type PRODUCT_BIN.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 */
	public ProductBinArtifactMetadata(int contentVersion) {
		super(contentVersion, ProductArtifactType.PRODUCT_BIN);
	}
}
