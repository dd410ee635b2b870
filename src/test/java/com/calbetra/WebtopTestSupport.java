/*
 * Base class for application tests that builds a fresh on-disk setup before each test and tears it
 * down after. The setup has a Nitrite database file and a zip file system used as the cache, both
 * in a JUnit temp folder, plus a single-thread executor and a WebtopApplication wired to them with
 * a fixed base path. It then creates a storage folder and a test user whose preferences point
 * there. Helpers store products and annexes through the service container, convert text to and
 * from UTF-8, and read zip entries back.
 */
package com.calbetra;

import com.calbetra.core.MetaVersions;
import com.calbetra.modules.webtop.application.WebtopApplication;
import com.calbetra.persistence.nitrite.NitritePersistenceProvider;
import com.calbetra.services.ServiceContainer;
import com.calbetra.services.config.ApplicationConfiguration;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.ProductArtifactContent;
import com.calbetra.services.data.ProductBinArtifactMetadata;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens a database and a cache (a zip file system) in a temporary folder and builds the
 * application on them, as a caller does; user "jane" stores her products in folder/products.
 */
public abstract class WebtopTestSupport {

	/**
	 * Root folder inside the cache file system; cached() resolves product names against it, so
	 * product Case1.zip is found at /cache/Case1.zip.
	 */
	protected static final String BASE_PATH = "/cache";

	/**
	 * JUnit injects a new empty folder for each test, so the database, cache and storage never
	 * carry over between tests.
	 */
	@TempDir
	protected Path folder;
	protected NitritePersistenceProvider provider;
	protected ExecutorService executor;
	protected FileSystem cache;
	protected WebtopApplication application;
	protected ServiceContainer services;
	protected Path storage;
	protected User user;

	@BeforeEach
	void openApplication() throws Exception {
		// Order matters: the provider, executor and cache must exist before the application is
		// built on them, and the user can only be created once the application's user service
		// exists.
		provider = openDatabase(folder.resolve("webtop.db"));
		executor = Executors.newSingleThreadExecutor();
		// The zip provider's create option makes a new cache.zip when none exists.
		cache = FileSystems.newFileSystem(folder.resolve("cache.zip"), Map.of("create", "true"));
		application = new WebtopApplication(provider, Locale.ENGLISH, new ApplicationConfiguration(), executor, cache);
		application.setBasePath(BASE_PATH);
		services = application.getServiceContainer();
		// Created before the user, whose preferences store this folder's path.
		storage = Files.createDirectories(folder.resolve("products"));
		user = createUser("jane", storage);
	}

	@AfterEach
	void closeApplication() throws IOException {
		// shutdownNow stops queued tasks and interrupts running ones before the database behind
		// them is destroyed; closing the cache last writes the zip file system out to its file.
		executor.shutdownNow();
		provider.destroy();
		cache.close();
	}

	/**
	 * Static so that a test can reopen the same database file after destroy; the password is
	 * passed Base64-encoded.
	 */
	protected static NitritePersistenceProvider openDatabase(Path file) {
		Properties properties = new Properties();
		properties.setProperty("user", "webtop");
		properties.setProperty("password", Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
		properties.setProperty("filePath", file.toString());
		NitritePersistenceProvider opened = new NitritePersistenceProvider();
		opened.init(properties);
		return opened;
	}

	/**
	 * Returns what the user service gives back, so tests work with the stored user rather than the
	 * unsaved UserMetadata.
	 */
	protected User createUser(String name, Path productStorage) throws Exception {
		UserMetadata newUser = new UserMetadata();
		newUser.setUserName(name);
		newUser.setEmail(name + "@example.org");
		newUser.getUserPreferences().setProductStorageLocation(productStorage.toString());
		return application.getUserService().createUser(newUser);
	}

	/** A product of jane, not stored yet, with its bin artifact. */
	protected ProductMetadata newProduct(String name) {
		ProductMetadata product = new ProductMetadata(1);
		product.setName(name);
		product.setLocation(storage.toString());
		product.setUser(user);
		product.setMetaVersion(MetaVersions.getSupportedVersions().get(0));
		product.setProductYear(2021);
		product.setCreationDate(OffsetDateTime.now());
		product.setLastChangeDate(OffsetDateTime.now());
		ProductBinArtifactMetadata bin = new ProductBinArtifactMetadata(1);
		bin.setName("case.bin");
		// Fixed at 7, the byte length of the text 'content'; other content passed to createProduct
		// does not change it.
		bin.setSize(7L);
		product.setProductBinArtifact(bin);
		return product;
	}

	protected ProductMetadata createProduct(String name, String content) {
		return services.createProductWithContent(newProduct(name), content(content));
	}

	protected Annex createAnnex(ProductMetadata product, String name, String type, String content) {
		AnnexMetadata annex = new AnnexMetadata(1);
		annex.setName(name);
		annex.setType(type);
		// Character count, which equals the UTF-8 byte count only for ASCII text.
		annex.setSize((long) content.length());
		annex.setCreationDate(OffsetDateTime.now());
		annex.setLastChangeDate(OffsetDateTime.now());
		annex.setProduct(product);
		AnnexContent annexContent = new AnnexContent();
		annexContent.setContent(bytes(content));
		return services.createNewAnnex(annex, annexContent);
	}

	protected static ProductArtifactContent content(String text) {
		ProductArtifactContent content = new ProductArtifactContent();
		content.setContent(bytes(text));
		return content;
	}

	protected static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	protected static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	protected Path cached(String productName) {
		return cache.getPath(BASE_PATH, productName);
	}

	/** The entries of a zip archive, as text. */
	protected static Map<String, String> entries(byte[] archive) throws IOException {
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(archive))) {
			// readAllBytes reads only the current entry, so each value is that entry's text; a
			// repeated entry name keeps the later text, and LinkedHashMap keeps archive order.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.put(entry.getName(), text(zip.readAllBytes()));
			}
		}
		return entries;
	}

	protected static Map<String, String> entries(Path archive) throws IOException {
		return entries(Files.readAllBytes(archive));
	}
}
