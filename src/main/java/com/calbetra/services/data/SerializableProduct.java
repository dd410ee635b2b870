/*
 * Describes a product as the archive's metadata entry records it, with its artifacts and annexes
 * nested as lists. It carries the archive-level fields of ProductMetadata, including the names of
 * the metadata entry and of the annexes and artifacts containers. It holds no id, name, location,
 * user or content version. It is a plain mutable bean: the scalar fields start null and change
 * through setters, while the two lists start empty and are filled through the lists their getters
 * return.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A product, with its artifacts and annexes, as the metadata entry of an archive holds it.
 *
 */
public class SerializableProduct implements Serializable {

	/**
	 * Fixed at 1. A field added later reads as null from a stream written before that field
	 * existed.
	 */
	private static final long serialVersionUID = 1L;

	private String metaVersion;
	private String metadataName;
	private String annexesContainerName;
	private String artifactsContainerName;
	/**
	 * Both years are Integer objects, so either may be null and must be checked before unboxing.
	 */
	private Integer applicationYear;
	private Integer productYear;
	private String remarks;
	/**
	 * The three timestamps keep their zone offsets. Nothing here orders them, so a submission date
	 * earlier than the creation date is accepted.
	 */
	private OffsetDateTime creationDate;
	private OffsetDateTime lastChangeDate;
	private String productIdentifier;
	private String productOwner;
	private OffsetDateTime submissionDate;
	private String productStatus;
	private String productSubtype;
	/**
	 * A String, as in ProductMetadata, so the user who made the last change is named by text and
	 * no User object is held.
	 */
	private String lastChangeUser;
	/**
	 * Final, created empty and with no setter. The getter returns this same list, so artifacts are
	 * added with getArtifacts().add(...), and the whole list can never be replaced.
	 */
	private final List<SerializableProductArtifact> artifacts = new ArrayList<>();
	/**
	 * Follows the same rules as the artifacts list: one live list per object, filled through
	 * getAnnexes, starting empty rather than null.
	 */
	private final List<SerializableAnnex> annexes = new ArrayList<>();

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
	 * Returns the metadata name.
	 * 
	 * @return The metadata name.
	 */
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

	/**
	 * Returns the annexes container name.
	 * 
	 * @return The annexes container name.
	 */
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

	/**
	 * Returns the artifacts container name.
	 * 
	 * @return The artifacts container name.
	 */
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

	/**
	 * Returns the remarks.
	 * 
	 * @return The remarks.
	 */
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
	 * Returns the last change date.
	 * 
	 * @return The last change date.
	 */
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
	 * Returns the submission date.
	 * 
	 * @return The submission date.
	 */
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

	/**
	 * Returns the last change user.
	 * 
	 * @return The last change user.
	 */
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

	/**
	 * Returns the artifacts.
	 * 
	 * @return The artifacts.
	 */
	public List<SerializableProductArtifact> getArtifacts() {
		// Returns the list itself, not a copy, so changes made by the caller change this product.
		return artifacts;
	}

	/**
	 * Returns the annexes.
	 * 
	 * @return The annexes.
	 */
	public List<SerializableAnnex> getAnnexes() {
		// Returns the live annex list. After deserialization it holds the annexes that were
		// written, in the order they were written.
		return annexes;
	}
}
