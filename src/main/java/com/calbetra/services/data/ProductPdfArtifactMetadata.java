/*
 * Metadata for an artifact that holds a PDF of the product. Its constructor fixes the type to
 * PRODUCT_PDF, and ProductMetadata collects these in a list.
 */
package com.calbetra.services.data;

/**
 * The metadata of an artifact that holds a PDF of the product.
 *
 */
public class ProductPdfArtifactMetadata extends ProductArtifactMetadata {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the metadata of an artifact of type PRODUCT_PDF.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 */
	public ProductPdfArtifactMetadata(int contentVersion) {
		super(contentVersion, ProductArtifactType.PRODUCT_PDF);
	}
}
