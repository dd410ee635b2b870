/*
 * Exercises importing product archives that already exist on disk into the service layer. Each
 * test first builds products through the support helpers. It then removes database records or
 * files so that only the archive holds the data. Finally it checks that createNewProduct,
 * synchroniseProduct and synchroniseProducts rebuild records, artifacts and annexes from that
 * archive. The later tests also pin down renaming of invalid file names, returning products that
 * are already known, rejecting unsupported metadata versions, and the delta between records and
 * archives.
 */
package com.calbetra.product.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.WebtopTestSupport;
import com.calbetra.modules.webtop.application.WebtopApplication;
import com.calbetra.persistence.nitrite.NitritePersistenceProvider;
import com.calbetra.services.ServiceContainer;
import com.calbetra.services.UnsupportedMetaVersionException;
import com.calbetra.services.config.ApplicationConfiguration;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductPdfArtifactMetadata;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class ProductImportTest extends WebtopTestSupport {

	@Test
	void anArchiveIsImportedIntoAFreshDatabaseWithItsArtifactsAndAnnexes() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		// The cached copy is removed before the annex and the artifact are added, so the import
		// below has to find them in the archive under storage.
		services.deleteArchiveStructure(cached("Case1.zip").toString());
		createAnnex(product, "a.txt", "SCAN", "aaa");
		ProductPdfArtifactMetadata pdf = new ProductPdfArtifactMetadata(1);
		pdf.setName("summary.pdf");
		pdf.setProduct(product);
		services.createNewProductArtifact(pdf, content("pdf"));

		// A separate database with its own application instance and user. The finally block
		// destroys its provider even when an assertion fails.
		NitritePersistenceProvider freshProvider = openDatabase(folder.resolve("fresh.db"));
		try {
			WebtopApplication fresh = new WebtopApplication(freshProvider, Locale.ENGLISH,
					new ApplicationConfiguration(), executor);
			UserMetadata newUser = new UserMetadata();
			newUser.setUserName("jane");
			User freshUser = fresh.getUserService().createUser(newUser);
			ServiceContainer freshServices = fresh.getServiceContainer();

			// Imports by location: the name, the archive path and the storage folder are passed
			// explicitly. The new record is expected to carry the year, the PDF artifact, the
			// content and the annex found in the archive.
			ProductMetadata imported = freshServices.createNewProduct(freshUser, "Case1.zip",
					storage.resolve("Case1.zip").toString(), storage.toString()).get();

			assertEquals("Case1.zip", imported.getName());
			assertEquals(2021, imported.getProductYear());
			assertEquals("pdf", text(freshServices.getProductArtifactContent(imported.getProductPdfArtifacts().get(0)).getContent()));
			assertEquals("content", text(freshServices.openProduct(imported.getProductBinArtifact()).getContent()));
			Annex annex = freshServices.getAnnexMetadata(imported, "a.txt").get();
			assertEquals("SCAN", annex.getType());
			assertEquals("aaa", text(freshServices.getAnnexContent(annex).getContent()));
		} finally {
			freshProvider.destroy();
		}
	}

	@Test
	void importRenamesInvalidNamesReturnsExistingProductsAndRejectsUnsupportedVersions() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		// A copy of the same archive under a name containing a space. It sits in its own folder so
		// it does not clash with Case1.zip in storage.
		Path other = Files.createDirectories(folder.resolve("other"));
		Files.copy(storage.resolve("Case1.zip"), other.resolve("My Case.zip"));

		// synchroniseProduct with an invalid file name is expected to rename the file on disk,
		// with the space becoming an underscore, and to register the product under the new name
		// only.
		ProductMetadata renamed = services.synchroniseProduct(user, null, other.resolve("My Case.zip").toString(), null).get();
		assertEquals("My_Case.zip", renamed.getName());
		assertTrue(Files.exists(other.resolve("My_Case.zip")));
		assertFalse(Files.exists(other.resolve("My Case.zip")));

		// Synchronising an archive that already has a record returns that record with the same id
		// instead of adding another. The count of 2 is Case1.zip plus My_Case.zip.
		ProductMetadata existing = services.synchroniseProduct(user, null, storage.resolve("Case1.zip").toString(), null).get();
		assertEquals(product.getId(), existing.getId());
		assertEquals(2, services.countProductMetadata(0, 10, user, null));

		// An archive with meta version 0.9 is written and its record then deleted, leaving only
		// the file. Both import paths must throw UnsupportedMetaVersionException and leave the
		// count at 2.
		ProductMetadata old = newProduct("Old.zip");
		old.setMetaVersion("0.9");
		old.setLocation(other.toString());
		services.createProductWithContent(old, content("old"));
		services.deleteProductFromPersistence("Old.zip", other.toString());
		String oldPath = other.resolve("Old.zip").toString();
		assertThrows(UnsupportedMetaVersionException.class, () -> services.createNewProduct(user, "Old.zip", oldPath, other.toString()));
		assertThrows(UnsupportedMetaVersionException.class, () -> services.synchroniseProduct(user, null, oldPath, null));
		assertEquals(2, services.countProductMetadata(0, 10, user, null));
	}

	@Test
	void synchroniseProductsImportsArchivesOnlyOnDiskAndDropsRecordsWithoutArchive() throws Exception {
		// Sets up each delta case. A.zip keeps its archive but loses its record, and B.zip keeps
		// its record but loses its archive. notes.txt must be ignored because it lacks the archive
		// extension.
		createProduct("A.zip", "a");
		createProduct("B.zip", "b");
		createProduct("C.zip", "c");
		services.deleteProductFromPersistence("A.zip", storage.toString());
		Files.delete(storage.resolve("B.zip"));
		Files.writeString(storage.resolve("notes.txt"), "not an archive");

		// The left list holds archives without a record and the right list holds records without
		// an archive.
		assertEquals(Pair.of(List.of("A.zip"), List.of("B.zip")), services.getDeltaProductNames(user));
		services.synchroniseProducts(user);
		// Waiting on an empty task on the same executor lets the synchronisation queued by
		// synchroniseProducts finish first. This holds only if that executor runs tasks in
		// submission order.
		executor.submit(() -> null).get();

		assertTrue(services.findProduct(user, "A.zip", storage.toString()).isPresent());
		assertFalse(services.findProduct(user, "B.zip", storage.toString()).isPresent());
		// After synchronising, the record for A.zip exists, the one for B.zip is gone, and both
		// delta lists are empty.
		assertEquals(Pair.of(List.of(), List.of()), services.getDeltaProductNames(user));
	}
}
