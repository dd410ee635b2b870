/*
 * Keeps the full record of one product in a serializable, mutable form that implements Product.
 * Callers build it with a content version and fill it through setters. They attach the content
 * artifact through setProductBinArtifact, and attach PDF, receipt and calculation artifacts by
 * adding to the lists that the getters return. Each artifact points back to its product through
 * ProductArtifactMetadata.setProduct, which callers set separately. Only the content version is
 * fixed at construction; every other field starts null, or empty for the lists.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The metadata of a product, detached from the persistence layer.
 *
 */
public class ProductMetadata implements Product, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final with no setter. The version chosen at construction stays with the object for its whole
	 * life and is written out with it when serialized.
	 */
	private final int contentVersion;
	/**
	 * Stored as a nullable String rather than an Optional, because Optional is not Serializable.
	 * getLocation wraps it on each read.
	 */
	private String location;
	/**
	 * Null until set. No other field of the bean derives it.
	 */
	private Long id;
	private String name;
	/**
	 * Held as the User object itself. Serializing this product also serializes that User, so the
	 * call succeeds only if User is serializable.
	 */
	private User user;
	private String metaVersion;
	private String metadataName;
	private String annexesContainerName;
	private String artifactsContainerName;
	/**
	 * Both years are Integer objects, so either may be null and must be checked before unboxing to
	 * int.
	 */
	private Integer applicationYear;
	private Integer productYear;
	private String remarks;
	private OffsetDateTime creationDate;
	private OffsetDateTime lastChangeDate;
	private String productIdentifier;
	private String productOwner;
	private OffsetDateTime submissionDate;
	private String productStatus;
	private String productSubtype;
	private String lastChangeUser;
	/**
	 * A single slot, unlike the three lists below. Setting it again replaces the previous
	 * artifact, and it stays null until set.
	 */
	private ProductBinArtifactMetadata productBinArtifact;
	/**
	 * Final, created empty and with no setter. The getter hands out this same list, so callers
	 * add, remove and clear artifacts through it, and every holder of the product sees the same
	 * contents.
	 */
	private final List<ProductPdfArtifactMetadata> productPdfArtifacts = new ArrayList<>();
	private final List<ReceiptArtifactMetadata> receiptArtifacts = new ArrayList<>();
	private final List<CalculationArtifactMetadata> calculationArtifacts = new ArrayList<>();

	/**
	 * Creates the metadata of a product.
	 * 
	 * @param contentVersion
	 *            The content version of this metadata.
	 */
	public ProductMetadata(int contentVersion) {
		this.contentVersion = contentVersion;
	}

	@Override
	public Optional<String> getLocation() {
		// Builds a new Optional on every call. It returns Optional.empty() when no location was
		// ever set, and also after setLocation(null).
		return Optional.ofNullable(location);
	}

	/**
	 * Returns the content version.
	 * 
	 * @return The content version.
	 */
	public int getContentVersion() {
		return contentVersion;
	}

	/**
	 * Sets the location.
	 * 
	 * @param location
	 *            The location.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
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

	@Override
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

	@Override
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 * 
	 * @param user
	 *            The user.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	@Override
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

	@Override
	public String getMetadataName() {
		return metadataName;
	}

	/**
	 * Sets the metadata name.
	 * 
	 * @param metadataName
	 *            The metadata name.
	 */
	public void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}

	@Override
	public String getAnnexesContainerName() {
		return annexesContainerName;
	}

	/**
	 * Sets the annexes container name.
	 * 
	 * @param annexesContainerName
	 *            The annexes container name.
	 */
	public void setAnnexesContainerName(String annexesContainerName) {
		this.annexesContainerName = annexesContainerName;
	}

	@Override
	public String getArtifactsContainerName() {
		return artifactsContainerName;
	}

	/**
	 * Sets the artifacts container name.
	 * 
	 * @param artifactsContainerName
	 *            The artifacts container name.
	 */
	public void setArtifactsContainerName(String artifactsContainerName) {
		this.artifactsContainerName = artifactsContainerName;
	}

	@Override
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

	@Override
	public Integer getProductYear() {
		return productYear;
	}

	/**
	 * Sets the product year.
	 * 
	 * @param productYear
	 *            The product year.
	 */
	public void setProductYear(Integer productYear) {
		this.productYear = productYear;
	}

	@Override
	public String getRemarks() {
		return remarks;
	}

	/**
	 * Sets the remarks.
	 * 
	 * @param remarks
	 *            The remarks.
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	@Override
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

	@Override
	public OffsetDateTime getLastChangeDate() {
		return lastChangeDate;
	}

	/**
	 * Sets the last change date.
	 * 
	 * @param lastChangeDate
	 *            The last change date.
	 */
	public void setLastChangeDate(OffsetDateTime lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	@Override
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

	@Override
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

	@Override
	public OffsetDateTime getSubmissionDate() {
		return submissionDate;
	}

	/**
	 * Sets the submission date.
	 * 
	 * @param submissionDate
	 *            The submission date.
	 */
	public void setSubmissionDate(OffsetDateTime submissionDate) {
		this.submissionDate = submissionDate;
	}

	@Override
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

	@Override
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

	@Override
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/**
	 * Sets the last change user.
	 * 
	 * @param lastChangeUser
	 *            The last change user.
	 */
	public void setLastChangeUser(String lastChangeUser) {
		this.lastChangeUser = lastChangeUser;
	}

	@Override
	public ProductBinArtifactMetadata getProductBinArtifact() {
		// Returns the stored artifact object itself. Changes made through its setters show through
		// in this product.
		return productBinArtifact;
	}

	/**
	 * Sets the product bin artifact.
	 * 
	 * @param productBinArtifact
	 *            The product bin artifact.
	 */
	public void setProductBinArtifact(ProductBinArtifactMetadata productBinArtifact) {
		this.productBinArtifact = productBinArtifact;
	}

	/**
	 * Returns the product pdf artifacts.
	 * 
	 * @return The product pdf artifacts.
	 */
	public List<ProductPdfArtifactMetadata> getProductPdfArtifacts() {
		// Returns the live list, not a copy, and the receipt and calculation getters below do the
		// same. Adding to the returned list is how an artifact of that type is attached.
		return productPdfArtifacts;
	}

	/**
	 * Returns the receipt artifacts.
	 * 
	 * @return The receipt artifacts.
	 */
	public List<ReceiptArtifactMetadata> getReceiptArtifacts() {
		return receiptArtifacts;
	}

	/**
	 * Returns the calculation artifacts.
	 * 
	 * @return The calculation artifacts.
	 */
	public List<CalculationArtifactMetadata> getCalculationArtifacts() {
		return calculationArtifacts;
	}
}
