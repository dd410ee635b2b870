/*
 * Tests FileStore directly, built with the entry names metadata.json, artifacts, annexes and
 * product.bin, against zips written by the local helper. It checks that entries matching the
 * signature patterns from ApplicationConfiguration are never read as metadata or product. It also
 * checks that listing returns only regular files with the configured extension, sorted by name.
 */
package com.calbetra.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calbetra.services.config.ApplicationConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {

	private final ApplicationConfiguration configuration = new ApplicationConfiguration();
	private final FileStore fileStore = new FileStore(
			new FileStoreSettings("metadata.json", "artifacts", "annexes", "product.bin"));

	@TempDir
	Path folder;

	@Test
	void entriesMatchingTheSignaturePatternAreNeverTaken() throws IOException {
		byte[] signedArchive = zip("metadata.json.sig", "signature", "metadata.json", "{\"metaVersion\":\"1.0\"}");
		Path archive = Files.write(folder.resolve("Case1.zip"), signedArchive);
		// The metadata patterns get a regex: prefix because they go to readSerializableProduct
		// with the default file system. The product patterns below are passed without it.
		String metadata = "regex:" + configuration.getString("taxcase.metadata.name.pattern");
		String signature = "regex:" + configuration.getString("taxcase.metadata.signature.name.pattern");

		assertEquals("1.0", fileStore.readSerializableProduct(archive.toString(), metadata, signature,
				FileSystems.getDefault()).getMetaVersion());
		// With only the signature entry left there is no metadata, and readSerializableProduct
		// returns null rather than reading the signature.
		Files.write(archive, zip("metadata.json.sig", "signature"));
		assertNull(fileStore.readSerializableProduct(archive.toString(), metadata, signature, FileSystems.getDefault()));

		byte[] publish = zip("product.bin.sig", "signature", "product.bin", "product");
		String product = configuration.getString("taxcase.product.name.pattern");
		String productSignature = configuration.getString("taxcase.product.signature.name.pattern");
		assertEquals("product", new String(fileStore.extractProduct(publish, product, productSignature), StandardCharsets.UTF_8));
		// extractProduct instead throws IOException when only a signature entry is present.
		assertThrows(IOException.class, () -> fileStore.extractProduct(zip("product.bin.sig", "x"), product, productSignature));
	}

	@Test
	void archiveNamesAreListedByTheConfiguredExtension() throws IOException {
		Files.write(folder.resolve("b.zip"), zip());
		Files.write(folder.resolve("a.zip"), zip());
		Files.writeString(folder.resolve("notes.txt"), "text");
		// A directory named folder.zip and a text file must both be left out. a.zip is written
		// after b.zip but listed first.
		Files.createDirectory(folder.resolve("folder.zip"));

		assertEquals(List.of("a.zip", "b.zip"), fileStore.listArchiveNames(folder.toString(),
				configuration.getFormattedString("taxcase.filename.extension", ServiceSettings.getExtensionParameter())));
	}

	/**
	 * Writes a zip in memory from alternating entry names and UTF-8 contents, and returns an empty
	 * archive when given no arguments. Arguments must come in pairs.
	 */
	private static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
