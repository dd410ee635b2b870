package com.calbetra.services.data.entities;

import java.time.OffsetDateTime;

import org.dizitart.no2.IndexType;
import org.dizitart.no2.objects.Index;
import org.dizitart.no2.objects.Indices;
import org.dizitart.no2.objects.InheritIndices;

/**
 * Persistence entity holding a Dropbox ticket for an annex of a product.
 * 
 */
@InheritIndices
@Indices({
	// A second ticket with the same value violates this unique index. The base id index is added
	// through InheritIndices.
	@Index(value="ticket", type = IndexType.Unique),
	@Index(value="annexType", type = IndexType.NonUnique),
	@Index(value="creationDate", type = IndexType.NonUnique),
	@Index(value="product", type = IndexType.NonUnique)
})
public final class PersistableDropboxTicket extends PersistableAbstractEntity {
	
	private static final long serialVersionUID = -1991629329911937095L;

	// This holds the product's id rather than the product entity, so tickets are found through the
	// product index.
	private Long product;

	private String annexType;

	private String ticket;

	// Mapped through the JavaTimeModule that the persistence provider registers, and it keeps the
	// offset.
	private OffsetDateTime creationDate;

	// The class is final and the setter protected, so only code in this package can change the
	// version.
	private Long version;

	/**
	 * Returns the type of the annex that was used to create this ticket.
	 * 
	 * @return The type of the annex that was used to create this ticket.
	 */
	public String getAnnexType() {
		return annexType;
	}

	/**
	 * Sets the type of the annex that was used to create this ticket.
	 * 
	 * @param annexType
	 *            The type of the annex that was used to create this ticket.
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
	 * Returns the id of the product this ticket belongs to.
	 * 
	 * @return The id of the product this ticket belongs to.
	 */
	public Long getProduct() {
		return product;
	}

	/**
	 * Sets the id of the product this ticket belongs to.
	 * 
	 * @param product
	 *            The id of the product this ticket belongs to.
	 */
	public void setProduct(Long product) {
		this.product = product;
	}

	/**
	 * Returns the date of creation for this entity.
	 * 
	 * @return The date of creation for this entity.
	 */
	public OffsetDateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets the date of creation for this entity.
	 * 
	 * @param creationDate
	 *            The date of creation for this entity.
	 */
	public void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
	}
	
	/**
	 * Returns the actual version of this entity.
	 * 
	 * @return The actual version of this entity.
	 */
	public Long getVersion() {
		return version;
	}
	
	/**
	 * Sets the actual version of this entity.
	 * 
	 * @param version
	 *            The actual version of this entity.
	 */
	protected void setVersion(Long version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The output lists only product, annex type and creation date. Ticket, version and id are
		// left out.
		builder.append("PersistableDropboxTicket [").append("product=").append(product).append(", annexType=").append(getAnnexType()).append(", creationDate=")
		.append(creationDate).append("]");
		return builder.toString();
	}
}
