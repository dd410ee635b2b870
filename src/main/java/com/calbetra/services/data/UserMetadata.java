/*
 * Detached, serializable implementation of User that carries a user's fields outside the
 * persistence layer; callers fill it through setters and pass it to a service, as the test support
 * does when it creates a user. Besides the User getters, it adds setters and a creation date that
 * the interface does not expose. The preferences object is created with the instance and can only
 * be changed in place.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * The metadata of a user, detached from the persistence layer.
 *
 */
public class UserMetadata implements User, Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * Not part of User, so code that holds only the interface cannot read it.
	 */
	private OffsetDateTime creationDate;
	private OffsetDateTime lastAccessDate;
	/**
	 * Final and created eagerly, so getUserPreferences never returns null and there is no setter;
	 * callers write into the returned object, for example
	 * getUserPreferences().setProductStorageLocation(path).
	 */
	private final UserPreferences userPreferences = new UserPreferences();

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

	@Override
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

	@Override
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

	@Override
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

	@Override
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

	@Override
	public UserPreferences getUserPreferences() {
		return userPreferences;
	}
}
