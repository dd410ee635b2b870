package com.calbetra.services.data;

import java.time.OffsetDateTime;

/**
 * A user of the application.
 *
 */
public interface User {

	/**
	 * @return The id of this user.
	 */
	Long getId();

	/**
	 * @return The user name.
	 */
	String getUserName();

	/**
	 * @return The first name.
	 */
	String getFirstName();

	/**
	 * @return The last name.
	 */
	String getLastName();

	/**
	 * @return The e-mail address.
	 */
	String getEmail();

	/**
	 * @return The date of the last access.
	 */
	OffsetDateTime getLastAccessDate();

	/**
	 * @return The preferences of this user.
	 */
	UserPreferences getUserPreferences();
}
