/*
 * Signals a create that found its product already stored. The thrower builds it with a message and
 * may then attach the product it found through the setter; a catcher reads that product back as an
 * Optional.
 */
package com.calbetra.services;

import com.calbetra.services.data.ProductMetadata;

import java.util.Optional;

/**
 * Thrown when a product to be created already exists; it carries the existing product.
 *
 */
public class ProductAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This field is mutable and not set by the constructor, so it stays null until
	 * setExistingProduct is called, and getExistingProduct returns an empty Optional until then.
	 */
	private ProductMetadata existingProduct;

	/**
	 * Constructor with detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public ProductAlreadyExistsException(String message) {
		super(message);
	}

	/**
	 * Returns the product that already exists.
	 * 
	 * @return The product that already exists, if it was set.
	 */
	public Optional<ProductMetadata> getExistingProduct() {
		return Optional.ofNullable(existingProduct);
	}

	/**
	 * Sets the product that already exists.
	 * 
	 * @param existingProduct
	 *            The product that already exists.
	 */
	public void setExistingProduct(ProductMetadata existingProduct) {
		this.existingProduct = existingProduct;
	}
}
