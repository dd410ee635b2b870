/*
 * Checks the user service. Creating a user whose name already exists merges into the existing
 * record, updateUser changes stored preferences, and lookups by name or id find stored users.
 */
package com.calbetra.product.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calbetra.WebtopTestSupport;
import com.calbetra.services.UserOperations;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserMetadata;

import org.junit.jupiter.api.Test;

class UserServiceTest extends WebtopTestSupport {

	@Test
	void usersAreCreatedMergedUpdatedAndFound() throws Exception {
		UserOperations users = application.getUserService();
		User bob = createUser("bob", folder.resolve("bob"));

		UserMetadata again = new UserMetadata();
		again.setUserName("jane");
		again.setEmail("jane@example.com");
		again.getUserPreferences().setProductStorageLocation("/elsewhere");
		// Creating with an existing name keeps the original id and takes the new email. It does
		// not take the passed storage location, which only updateUser applies.
		User merged = users.createUser(again);
		assertEquals(user.getId(), merged.getId());
		assertEquals("jane@example.com", merged.getEmail());
		assertEquals(storage.toString(), merged.getUserPreferences().getProductStorageLocation());

		assertEquals("/elsewhere", users.updateUser(again).getUserPreferences().getProductStorageLocation());
		again.setUserName("nobody");
		// updateUser for an unknown user name returns null instead of throwing.
		assertNull(users.updateUser(again));

		User found = users.findByUserName("bob").get();
		assertEquals(bob.getId(), found.getId());
		// A user found by name is expected to carry a last access date.
		assertNotNull(found.getLastAccessDate());
		assertFalse(users.findByUserName("nobody").isPresent());
		assertEquals("bob", users.getSingleUser("bob").get().getUserName());
		// getSingleUser for an unknown name still returns a user, namely the support class's test
		// user, rather than an empty result.
		assertEquals("jane", users.getSingleUser("nobody").get().getUserName());
		assertEquals("bob", ((UserService) users).findById(bob.getId()).get().getUserName());
	}
}
