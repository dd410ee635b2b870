/*
 * Tests, on the setup from the support class, that the database survives destroy and reopen, that
 * bad credentials are rejected, and that application settings reach the services.
 */
package com.calbetra.modules.webtop.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.WebtopTestSupport;
import com.calbetra.persistence.nitrite.NitritePersistenceProvider;
import com.calbetra.persistence.nitrite.PersistenceException;
import com.calbetra.product.service.UserService;
import com.calbetra.services.data.ProductMetadata;

import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class WebtopApplicationTest extends WebtopTestSupport {

	@Test
	void databaseKeepsItsDataAfterDestroyAndReopen() throws Exception {
		provider.destroy();
		// Reassigning the field makes the after-each teardown destroy the reopened provider;
		// finding the user from setup shows that destroy kept the file.
		provider = openDatabase(folder.resolve("webtop.db"));

		assertEquals("jane", new UserService(provider).findByUserName("jane").get().getUserName());
	}

	@Test
	void databaseRejectsMissingCredentialsAndPasswordsThatAreNotBase64() {
		Properties noPassword = new Properties();
		noPassword.setProperty("user", "webtop");
		// A missing password fails with IllegalArgumentException, while a password that is not
		// valid Base64 fails with PersistenceException instead.
		assertThrows(IllegalArgumentException.class, () -> new NitritePersistenceProvider().init(noPassword));

		Properties notBase64 = new Properties();
		notBase64.setProperty("user", "webtop");
		notBase64.setProperty("password", "not base64!");
		notBase64.setProperty("filePath", folder.resolve("other.db").toString());
		assertThrows(PersistenceException.class, () -> new NitritePersistenceProvider().init(notBase64));
	}

	@Test
	void applicationConfiguresItsServicesAndPassesSettingsOn() {
		assertEquals(30, application.getSessionTimeout());
		assertSame(executor, application.getExecutor());
		assertThrows(UnsupportedOperationException.class, application::getCoreModule);
		assertThrows(UnsupportedOperationException.class, application::getAxonModule);

		application.setLocale(Locale.GERMAN);
		assertTrue(services.toString().contains("locale=de"));
		application.setSessionTimeout(7);
		application.setBasePath("/other");
		// Settings changed after setup apply to the next product: the test expects the session
		// timeout of 7 as its content version and its archive under the new base path.
		ProductMetadata product = createProduct("Case1.zip", "content");

		assertEquals(7, product.getContentVersion());
		assertTrue(Files.exists(cache.getPath("/other", "Case1.zip")));
	}
}
