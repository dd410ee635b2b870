package com.calbetra.services.data.entities;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

import org.dizitart.no2.IndexType;
import org.dizitart.no2.objects.Index;
import org.dizitart.no2.objects.Indices;
import org.dizitart.no2.objects.InheritIndices;

/**
 * Persistable entity holding the metadata of a product. 
 * 
 */
@InheritIndices
@Indices({
	// Every index here is non-unique, so products may share a name, identifier or owner. Only the
	// inherited id index is unique.
	@Index(value = "name", type = IndexType.NonUnique),
	@Index(value = "location", type = IndexType.NonUnique),
	@Index(value = "productYear", type = IndexType.NonUnique),
	@Index(value = "applicationYear", type = IndexType.NonUnique),
	@Index(value = "metaVersion", type = IndexType.NonUnique),
	@Index(value = "creationDate", type = IndexType.NonUnique),
	@Index(value = "lastChangeDate", type = IndexType.NonUnique),
	@Index(value = "productIdentifier", type = IndexType.NonUnique),
	@Index(value = "productOwner", type = IndexType.NonUnique),
	@Index(value = "productStatus", type = IndexType.NonUnique),
	@Index(value = "productSubtype", type = IndexType.NonUnique),
	@Index(value = "submissionDate", type = IndexType.NonUnique)
})
public class PersistableProduct extends PersistableAbstractEntity {
	
	private static final long serialVersionUID = -7006281275718174984L;

	// Holds the user object itself, unlike lastChangeUser, which is a plain string. It has no
	// index.
	private PersistableUser user;

	private String name;

	private String metaVersion;

	// Both years are Integer, so null means unset. Both are indexed, so products can be queried by
	// year.
	private Integer applicationYear;

	private String location;

	// The metadata, annexes and artifacts container names have no index, so queries on them cannot
	// use one.
	private String metadataName;

	private String annexesContainerName;

	private String artifactsContainerName;

	// Creation, last change and submission dates are OffsetDateTime, mapped by the provider's
	// JavaTimeModule.
	private OffsetDateTime creationDate;

	private OffsetDateTime lastChangeDate;

	// Starts as an empty set, so getArtifacts returns null only after setArtifacts(null).
	private Set<PersistableProductArtifact> artifacts = new HashSet<>();

	private Integer productYear;

	// Remarks have no index, unlike most other text fields here.
	private String remarks;

	private String productIdentifier;

	// This is an owner identifier string, not a user reference, and it is indexed.
	private String productOwner;

	private OffsetDateTime submissionDate;

	private String productStatus;

	private String productSubtype;

	// This is a plain string with no index, separate from the user reference.
	private String lastChangeUser;
	
	// The setter is protected, so outside this package only subclasses can change the version.
	private Long version;

	/**
	 * Reference to the user of this product.
	 * 
	 * @return Reference to the user of this product.
	 */
	public PersistableUser getUser() {
		return user;
	}

	/**
	 * Sets the reference to the user of this product.
	 * 
	 * @param user
	 *            Reference to the user of this product.
	 */
	public void setUser(PersistableUser user) {
		this.user = user;
	}

	/**
	 * Returns the name of this product.
	 * 
	 * @return The name of this product.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this product.
	 * 
	 * @param name
	 *            the name of this product.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the location of this product.
	 * 
	 * @return The location of this product.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the location of this product.
	 * 
	 * @param location
	 *            The location of this product.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the meta version of this product.
	 * 
	 * @return The meta version of this product.
	 * @see #getMetadataName()
	 */
	public String getMetaVersion() {
		return metaVersion;
	}

	/**
	 * Sets the meta version of this product.
	 * 
	 * @param metaVersion
	 *            The meta version of this product.
	 */
	public void setMetaVersion(String metaVersion) {
		this.metaVersion = metaVersion;
	}

	/**
	 * Returns the product year of this product.
	 * 
	 * @return The product year of this product.
	 */
	public Integer getProductYear() {
		return productYear;
	}

	/**
	 * Sets the product year of this product.
	 * 
	 * @param productYear The product year of this product.
	 */
	public void setProductYear(Integer productYear) {
		this.productYear = productYear;
	}

	/**
	 * Returns the application year of this product.
	 * 
	 * @return The application year of this product.
	 */
	public Integer getApplicationYear() {
		return applicationYear;
	}

	/**
	 * Sets the application year of this product.
	 * 
	 * @param applicationYear The application year of this product.
	 */
	public void setApplicationYear(Integer applicationYear) {
		this.applicationYear = applicationYear;
	}

	/**
	 * Returns the metadata name of this product.
	 * 
	 * @return The metadata name of this product.
	 * @see #getMetaVersion()
	 */
	public String getMetadataName() {
		return metadataName;
	}

	/**
	 * Sets the metadata name of this product.
	 * 
	 * @param metadataName The metadata name of this product.
	 */
	public void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}

	/**
	 * Returns the container name, representing the annexes of this product.
	 * 
	 * @return The container name, representing the annexes of this product.
	 */
	public String getAnnexesContainerName() {
		return annexesContainerName;
	}

	/**
	 * Sets the container name, representing the annexes of this product.
	 * 
	 * @param annexesContainerName
	 *            The container name, representing the annexes of this product.
	 */
	public void setAnnexesContainerName(String annexesContainerName) {
		this.annexesContainerName = annexesContainerName;
	}

	/**
	 * Returns the container name, representing the artifacts of this product.
	 * 
	 * @return The container name, representing the artifacts of this product.
	 */
	public String getArtifactsContainerName() {
		return artifactsContainerName;
	}

	/**
	 * Sets the container name, representing the artifacts of this product.
	 * 
	 * @param artifactsContainerName
	 *            The container name, representing the artifacts of this
	 *            product.
	 */
	public void setArtifactsContainerName(String artifactsContainerName) {
		this.artifactsContainerName = artifactsContainerName;
	}

	/**
	 * Returns the date, this product was created at.
	 * 
	 * @return The date, this product was created at.
	 */
	public OffsetDateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets the date, this product was created at.
	 * 
	 * @param creationDate
	 *            The date, this product was created at.
	 */
	public void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Returns the date of the last change to this product.
	 * 
	 * @return the date of the last change to this product.
	 */
	public OffsetDateTime getLastChangeDate() {
		return lastChangeDate;
	}

	/**
	 * Sets the date of the last change to this product.
	 * 
	 * @param lastChangeDate The date of the last change to this product.
	 */
	public void setLastChangeDate(OffsetDateTime lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	/**
	 * Returns some remarks for this product.
	 * 
	 * @return Some remarks for this product.
	 */
	public String getRemarks() {
		return remarks;
	}

	/**
	 * Sets some remarks for this product.
	 * 
	 * @param remarks Some remarks for this product.
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Returns the collection of all artifacts for this product.
	 * @return The collection of all artifacts for this product.
	 */
	public Set<PersistableProductArtifact> getArtifacts() {
		// Returns the internal set itself, so adding or removing through it changes this product
		// directly.
		return artifacts;
	}

	/**
	 * Sets the set of artifacts for this product.
	 * @param artifacts The set of artifacts for this product.
	 */
	protected void setArtifacts(Set<PersistableProductArtifact> artifacts) {
		// Stores the given set without copying it. Later changes made by the caller show up in
		// this product.
		this.artifacts = artifacts;
	}

	/**
	 * Returns the product identifier.
	 * 
	 * @return The product identifier.
	 */
	public final String getProductIdentifier() {
		// Final, so subclasses cannot override how this indexed field is read or written. The same
		// holds for the other final accessors below.
		return productIdentifier;
	}

	/**
	 * Sets the product identifier.
	 * 
	 * @param productIdentifier
	 *            The product identifier.
	 */
	public final void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	/**
	 * Returns the owner identifier of this product.
	 * 
	 * @return The owner identifier of this product.
	 */
	public final String getProductOwner() {
		return productOwner;
	}

	/**
	 * Sets the owner identifier of this product.
	 * 
	 * @param productOwner
	 *            The owner identifier of this product.
	 */
	public final void setProductOwner(String productOwner) {
		this.productOwner = productOwner;
	}

	/**
	 * Returns the last submission date and time of this product.
	 * 
	 * @return The last submission date and time of this product.
	 */
	public final OffsetDateTime getSubmissionDate() {
		return submissionDate;
	}

	/**
	 * Sets the last submission date and time of this product.
	 * 
	 * @param submissionDate The last submission date and time of this product.
	 */
	public final void setSubmissionDate(OffsetDateTime submissionDate) {
		this.submissionDate = submissionDate;
	}

	/**
	 * Returns the actual status of this product.
	 * 
	 * @return The actual status of this product.
	 */
	public final String getProductStatus() {
		return productStatus;
	}

	/**
	 * Sets the actual status of this product.
	 * 
	 * @param productStatus The actual status of this product.
	 */
	public final void setProductStatus(String productStatus) {
		this.productStatus = productStatus;
	}

	/**
	 * Returns the subtype of this product.
	 * 
	 * @return The subtype of this product.
	 */
	public final String getProductSubtype() {
		return productSubtype;
	}

	/**
	 * Sets the subtype of this product.
	 * 
	 * @param productSubtype The subtype of this product.
	 */
	public final void setProductSubtype(String productSubtype) {
		this.productSubtype = productSubtype;
	}

	/**
	 * Returns the user who last changed this product.
	 * 
	 * @return The user who last changed this product.
	 */
	public final String getLastChangeUser() {
		return lastChangeUser;
	}

	/**
	 * Sets the user who last changed this product.
	 * 
	 * @param lastChangeUser The user who last changed this product.
	 */
	public final void setLastChangeUser(String lastChangeUser) {
		this.lastChangeUser = lastChangeUser;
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
		// Only identifying, year, date and location fields are printed. User, artifacts and
		// remarks are left out.
		builder.append("PersistableProduct [id=").append(getId()).append(", name=").append(name).append(", metaVersion=")
		.append(metaVersion).append(", productYear=").append(productYear).append(", applicationYear=")
		.append(applicationYear).append(", creationDate=").append(creationDate).append(", location=")
		.append(getLocation()).append("]");
		return builder.toString();
	}
}
