/*
 * Carries the criteria for listing and counting products, with one optional value per product
 * attribute. It is a plain mutable bean: each field starts null and changes only through its
 * setter. Nothing here checks or combines the values.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * The criteria for listing and counting products.
 *
 */
public class ProductMetadataFilter implements Serializable {

	/**
	 * Fixed at 1. A field added later reads as null from a stream written before that field
	 * existed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, so a null application year is distinct from every real year, 0 included.
	 */
	private Integer applicationYear;
	/**
	 * Held as a String, while Product exposes the product year as an Integer.
	 */
	private String productYear;
	/**
	 * Text for the product name, stored exactly as given, with no trimming and no change of case.
	 */
	private String name;
	private String metaVersion;
	/**
	 * Like the other criteria, the identifier, owner, status and subtype are plain strings stored
	 * as given, and each accepts null.
	 */
	private String productIdentifier;
	private String productOwner;
	private String productStatus;
	private String productSubtype;

	/**
	 * Returns the application year.
	 * 
	 * @return The application year.
	 */
	public Integer getApplicationYear() {
		return applicationYear;
	}

	/**
	 * Sets the application year.
	 * 
	 * @param applicationYear
	 *            The application year.
	 */
	public void setApplicationYear(Integer applicationYear) {
		this.applicationYear = applicationYear;
	}

	/**
	 * Returns the product year.
	 * 
	 * @return The product year.
	 */
	public String getProductYear() {
		return productYear;
	}

	/**
	 * Sets the product year.
	 * 
	 * @param productYear
	 *            The product year.
	 */
	public void setProductYear(String productYear) {
		this.productYear = productYear;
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
	 * Returns the meta version.
	 * 
	 * @return The meta version.
	 */
	public String getMetaVersion() {
		return metaVersion;
	}

	/**
	 * Sets the meta version.
	 * 
	 * @param metaVersion
	 *            The meta version.
	 */
	public void setMetaVersion(String metaVersion) {
		this.metaVersion = metaVersion;
	}

	/**
	 * Returns the product identifier.
	 * 
	 * @return The product identifier.
	 */
	public String getProductIdentifier() {
		return productIdentifier;
	}

	/**
	 * Sets the product identifier.
	 * 
	 * @param productIdentifier
	 *            The product identifier.
	 */
	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	/**
	 * Returns the product owner.
	 * 
	 * @return The product owner.
	 */
	public String getProductOwner() {
		return productOwner;
	}

	/**
	 * Sets the product owner.
	 * 
	 * @param productOwner
	 *            The product owner.
	 */
	public void setProductOwner(String productOwner) {
		this.productOwner = productOwner;
	}

	/**
	 * Returns the product status.
	 * 
	 * @return The product status.
	 */
	public String getProductStatus() {
		return productStatus;
	}

	/**
	 * Sets the product status.
	 * 
	 * @param productStatus
	 *            The product status.
	 */
	public void setProductStatus(String productStatus) {
		this.productStatus = productStatus;
	}

	/**
	 * Returns the product subtype.
	 * 
	 * @return The product subtype.
	 */
	public String getProductSubtype() {
		return productSubtype;
	}

	/**
	 * Sets the product subtype.
	 * 
	 * @param productSubtype
	 *            The product subtype.
	 */
	public void setProductSubtype(String productSubtype) {
		this.productSubtype = productSubtype;
	}
}
