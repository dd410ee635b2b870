package com.calbetra.services;

import com.calbetra.services.data.User;

import java.util.Optional;

/**
 * The operations on the users of an application.
 *
 */
public interface UserOperations {

	/**
	 * Creates a user, or merges it into the stored user of the same name, keeping the stored
	 * preferences.
	 * 
	 * @param newUser
	 *            The user to create.
	 * @return The stored user.
	 * @throws ServiceException
	 *             When the user cannot be stored.
	 */
	User createUser(User newUser) throws ServiceException;

	/**
	 * Updates the stored user of the same name, preferences included.
	 * 
	 * @param user
	 *            The user with the new values.
	 * @return The updated user, or null when no user has this name.
	 * @throws ServiceException
	 *             When the user cannot be stored.
	 */
	User updateUser(User user) throws ServiceException;

	/**
	 * Finds a user by name and sets its last access date.
	 * 
	 * @param userName
	 *            The user name.
	 * @return The user, if found.
	 * @throws ServiceException
	 *             When the lookup fails.
	 */
	Optional<User> findByUserName(String userName) throws ServiceException;

	/**
	 * Finds the user of the given name or, failing that, the first stored user.
	 * 
	 * @param defaultUserName
	 *            The user name looked up first.
	 * @return The user, if any is stored.
	 * @throws ServiceException
	 *             When the lookup fails.
	 */
	Optional<User> getSingleUser(String defaultUserName) throws ServiceException;
}
