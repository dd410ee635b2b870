/*
 * Carries the criteria for selecting a product's annexes: the product whose annexes are searched,
 * plus text for the annex name and the annex type. Callers fill it through the setters.
 * getProductId reads the id through the held product instead of keeping its own copy.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * The criteria for listing and counting the annexes of a product.
 *
 */
public class AnnexMetadataFilter implements Serializable {

	/**
	 * Fixed at 1. A field added later reads as null from a stream written before that field
	 * existed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Must be set before getProductId is called. The id is always read from this object, so it
	 * follows any change to the product's id.
	 */
	private Product product;
	private String name;
	private String type;

	/**
	 * Returns the product whose annexes are searched.
	 * 
	 * @return The product whose annexes are searched.
	 */
	public Product getProduct() {
		return product;
	}

	/**
	 * Sets the product whose annexes are searched.
	 * 
	 * @param product
	 *            The product whose annexes are searched.
	 */
	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * Returns the text that the annex name contains.
	 * 
	 * @return The text that the annex name contains.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the text that the annex name contains.
	 * 
	 * @param name
	 *            The text that the annex name contains.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the text that the annex type contains.
	 * 
	 * @return The text that the annex type contains.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the text that the annex type contains.
	 * 
	 * @param type
	 *            The text that the annex type contains.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the id of the product whose annexes are searched.
	 * 
	 * @return The id of the product whose annexes are searched.
	 */
	public Long getProductId() {
		// Delegates to Product.getId. It returns null when the product has no id yet, and throws
		// NullPointerException when no product was set.
		return product.getId();
	}

}
