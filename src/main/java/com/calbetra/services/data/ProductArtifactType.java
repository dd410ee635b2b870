package com.calbetra.services.data;

/**
 * The types of the artifacts of a product.
 *
 */
public enum ProductArtifactType {
	/** The product itself, its content. */
	PRODUCT_BIN,
	/** A PDF of the product. */
	PRODUCT_PDF,
	/** A PDF receipt. */
	RECEIPT_PDF,
	/** A PDF calculation. */
	CALCULATION_PDF
}
