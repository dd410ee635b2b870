/*
 * Holds the contact details of a representative of a user (email, first name, last name and phone)
 * with a flag for representative mode. It is a plain serializable bean whose strings start null
 * and change only through their setters.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * A representative of a user.
 *
 */
public class Representative implements Serializable {

	/**
	 * Fixed at 1. A field added later reads as its default, null or false, from a stream written
	 * before that field existed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored exactly as given. This class checks the format of neither the email nor the phone.
	 */
	private String email;
	private String firstName;
	private String lastName;
	private String phone;
	/**
	 * A primitive boolean, so it starts false and can never be null. An object whose flag was
	 * never set looks the same as one explicitly set to false.
	 */
	private boolean representativeMode;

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
	 * Returns the phone.
	 * 
	 * @return The phone.
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * Sets the phone.
	 * 
	 * @param phone
	 *            The phone.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Returns the flag if the representative mode is on.
	 * 
	 * @return The flag if the representative mode is on.
	 */
	public boolean isRepresentativeMode() {
		return representativeMode;
	}

	/**
	 * Sets the flag if the representative mode is on.
	 * 
	 * @param representativeMode
	 *            The flag if the representative mode is on.
	 */
	public void setRepresentativeMode(boolean representativeMode) {
		this.representativeMode = representativeMode;
	}
}
