/*
 * Holds one drop-box ticket record that ties a ticket string and an annex type to a product, with
 * an id and a creation time. It is a plain mutable bean: every field starts null and changes only
 * through its setter.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * A drop-box ticket for an annex type of a product.
 *
 */
public class DropBoxMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set. Nothing here assigns it, so a record built in memory has no id until a
	 * caller supplies one.
	 */
	private Long id;
	private String annexType;
	private String ticket;
	/**
	 * OffsetDateTime keeps the zone offset together with the instant and is itself Serializable. A
	 * record therefore serializes as long as the Product object it holds is serializable too.
	 */
	private OffsetDateTime creationDate;
	private Product product;

	/**
	 * Returns the id.
	 * 
	 * @return The id.
	 */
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

	/**
	 * Returns the annex type.
	 * 
	 * @return The annex type.
	 */
	public String getAnnexType() {
		return annexType;
	}

	/**
	 * Sets the annex type.
	 * 
	 * @param annexType
	 *            The annex type.
	 */
	public void setAnnexType(String annexType) {
		this.annexType = annexType;
	}

	/**
	 * Returns the ticket.
	 * 
	 * @return The ticket.
	 */
	public String getTicket() {
		return ticket;
	}

	/**
	 * Sets the ticket.
	 * 
	 * @param ticket
	 *            The ticket.
	 */
	public void setTicket(String ticket) {
		this.ticket = ticket;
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
	 * Returns the product.
	 * 
	 * @return The product.
	 */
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
}
