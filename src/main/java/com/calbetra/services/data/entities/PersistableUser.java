/*
 * Nitrite entity for a user: names, e-mail, creation and last access dates, and a
 * PersistableUserPreferences reference. The user name is indexed so that lookups by name can use
 * an index, and the indexes of the base entity are inherited. UserMetadata always has preferences,
 * but this entity starts with none, so code that converts between the two must handle a null.
 */
package com.calbetra.services.data.entities;

import java.time.OffsetDateTime;

import org.dizitart.no2.IndexType;
import org.dizitart.no2.objects.Index;
import org.dizitart.no2.objects.Indices;
import org.dizitart.no2.objects.InheritIndices;

/**
 * Persistence entity holding a user.
 *
 */
@InheritIndices
@Indices({
	// Non-unique, so the database itself accepts two users with the same name, and a lookup by
	// name may then match more than one record.
	@Index(value = "userName", type = IndexType.NonUnique)
})
public class PersistableUser extends PersistableAbstractEntity {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	private OffsetDateTime creationDate;
	// Kept separate from creationDate so that the last access can be updated without touching the
	// creation time.
	private OffsetDateTime lastAccessDate;
	// Null until set; a user saved without preferences gives null here, not an empty object.
	private PersistableUserPreferences userPreferences;

	/**
	 * Returns the user name.
	 * 
	 * @return The user name.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the user name.
	 * 
	 * @param userName
	 *            The user name.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the first name.
	 * 
	 * @return The first name.
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Sets the first name.
	 * 
	 * @param firstName
	 *            The first name.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Returns the last name.
	 * 
	 * @return The last name.
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Sets the last name.
	 * 
	 * @param lastName
	 *            The last name.
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Returns the email.
	 * 
	 * @return The email.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Sets the email.
	 * 
	 * @param email
	 *            The email.
	 */
	public void setEmail(String email) {
		this.email = email;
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
	 * Returns the last access date.
	 * 
	 * @return The last access date.
	 */
	public OffsetDateTime getLastAccessDate() {
		return lastAccessDate;
	}

	/**
	 * Sets the last access date.
	 * 
	 * @param lastAccessDate
	 *            The last access date.
	 */
	public void setLastAccessDate(OffsetDateTime lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	/**
	 * Returns the user preferences.
	 * 
	 * @return The user preferences.
	 */
	public PersistableUserPreferences getUserPreferences() {
		return userPreferences;
	}

	/**
	 * Sets the user preferences.
	 * 
	 * @param userPreferences
	 *            The user preferences.
	 */
	public void setUserPreferences(PersistableUserPreferences userPreferences) {
		this.userPreferences = userPreferences;
	}
}
