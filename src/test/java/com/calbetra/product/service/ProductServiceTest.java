/*
 * Covers the product service on one database. It tests creating products with their archive and
 * cached copy, and finding, listing, counting and filtering them. It also covers updating content
 * and metadata with and without a cache, reading artifacts, managing annexes and drop box tickets,
 * deleting, and building export and publish archives. Each test starts from products made by the
 * support helpers and checks both the returned records and the archive entries read back through
 * entries. The private helpers at the end build products with every filterable field set, collect
 * listed names, and assert that one filter picks exactly one product in both list and count.
 */
package com.calbetra.product.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.WebtopTestSupport;
import com.calbetra.modules.webtop.application.WebtopApplication;
import com.calbetra.persistence.nitrite.PersistenceException;
import com.calbetra.services.ServiceContainer;
import com.calbetra.services.config.ApplicationConfiguration;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.AnnexMetadataFilter;
import com.calbetra.services.data.CalculationArtifactMetadata;
import com.calbetra.services.data.DropBoxMetadata;
import com.calbetra.services.data.ProductArtifactMetadata;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductMetadataFilter;
import com.calbetra.services.data.ProductPdfArtifactMetadata;
import com.calbetra.services.data.ReceiptArtifactMetadata;
import com.vaadin.flow.data.provider.QuerySortOrder;

import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProductServiceTest extends WebtopTestSupport {

	@Test
	void createProductWithContentWritesRecordArchiveAndCachedCopy() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");

		assertNotNull(product.getId());
		assertEquals("content", entries(storage.resolve("Case1.zip")).get("artifacts/case.bin"));
		assertEquals("content", entries(Files.readAllBytes(cached("Case1.zip"))).get("artifacts/case.bin"));
		// Names are unique regardless of letter case. CASE1.zip must fail with
		// PersistenceException, keep the count at 1 and leave the first archive's content
		// untouched.
		assertThrows(PersistenceException.class, () -> createProduct("CASE1.zip", "other"));
		assertEquals(1, services.countProductMetadata(0, 10, user, null));
		assertEquals("content", entries(storage.resolve("Case1.zip")).get("artifacts/case.bin"));

		// A space and parentheses are accepted in names, and the case rule still applies. The name
		// filter (1) matches only this product, not Case1.zip, so the filter text is taken
		// literally rather than as a pattern.
		createProduct("Case (1).zip", "copy");
		assertThrows(PersistenceException.class, () -> createProduct("case (1).zip", "again"));
		ProductMetadataFilter filter = new ProductMetadataFilter();
		filter.setName("(1)");
		assertEquals(List.of("Case (1).zip"), names(filter, 0, 10, null));
	}

	@Test
	void productsAreFoundListedAndCountedByEachFilter() {
		// Three products that differ in every filterable field, so each filter below selects
		// exactly one of them.
		create("Alpha.zip", 2020, 2021, "1.0", "ID-1", "Anna", "OPEN", "MAIN");
		create("Beta.zip", 2021, 2022, "1.1", "ID-2", "Bert", "SENT", "SIDE");
		create("Gamma.zip", 2022, 2023, "1.2", "ID-3", "Carl", "DONE", "EXTRA");

		// findProduct matches the full name ignoring case, but a name without its extension is not
		// found.
		assertTrue(services.findProduct(user, "alpha.ZIP", storage.toString()).isPresent());
		assertFalse(services.findProduct(user, "Alpha", storage.toString()).isPresent());
		// Without sort orders the list comes newest first. With an ascending name sort, offset 0
		// and size 2 give the first two names and offset 2 gives the remaining one.
		assertEquals(List.of("Gamma.zip", "Beta.zip", "Alpha.zip"), names(null, 0, 10, null));
		List<QuerySortOrder> byName = QuerySortOrder.asc("name").build();
		assertEquals(List.of("Alpha.zip", "Beta.zip"), names(null, 0, 2, byName));
		assertEquals(List.of("Gamma.zip"), names(null, 2, 2, byName));
		// The count is asked with offset 0 and size 1 yet returns 3, so counting ignores paging.
		assertEquals(3, services.countProductMetadata(0, 1, user, null));

		// Text filters match part of a field ignoring case: ALP finds Alpha.zip, id-3 finds ID-3,
		// and ann, sen and xtr match parts of owner, status and subtype.
		assertFiltered("Alpha.zip", filter -> filter.setName("ALP"));
		assertFiltered("Beta.zip", filter -> filter.setProductYear("2021"));
		assertFiltered("Gamma.zip", filter -> filter.setApplicationYear(2023));
		assertFiltered("Beta.zip", filter -> filter.setMetaVersion("1.1"));
		assertFiltered("Gamma.zip", filter -> filter.setProductIdentifier("id-3"));
		assertFiltered("Alpha.zip", filter -> filter.setProductOwner("ann"));
		assertFiltered("Beta.zip", filter -> filter.setProductStatus("sen"));
		// Several criteria can be set on one filter; here both of them point to Gamma.zip.
		assertFiltered("Gamma.zip", filter -> {
			filter.setProductSubtype("xtr");
			filter.setProductYear("2022");
		});
	}

	@Test
	void updateProductWritesTheCachedCopyAndExportsItToTheLocation() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		product.setRemarks("changed");

		// With the flag true, the new content is expected in the cached copy and also exported to
		// the archive under storage, along with the changed remarks.
		ProductMetadata updated = services.updateProduct(product, bytes("new content"), true);

		assertEquals("changed", updated.getRemarks());
		assertEquals("new content", entries(Files.readAllBytes(cached("Case1.zip"))).get("artifacts/case.bin"));
		assertEquals("new content", entries(storage.resolve("Case1.zip")).get("artifacts/case.bin"));
	}

	@Test
	void updateProductWithoutCacheWritesTheArchiveAndUnknownIdsFail() throws Exception {
		// A second application on the same provider; its container is used with the flag false, so
		// updates are checked directly in the archive under storage.
		ServiceContainer uncached = new WebtopApplication(provider, Locale.ENGLISH, new ApplicationConfiguration(),
				executor).getServiceContainer();
		ProductMetadata product = uncached.createProductWithContent(newProduct("Case1.zip"), content("content"));

		uncached.updateProduct(product, bytes("new content"), false);
		assertEquals("new content", entries(storage.resolve("Case1.zip")).get("artifacts/case.bin"));

		// updateProductMetadata is expected to write the new status both into the record and into
		// metadata.json inside the archive.
		product.setProductStatus("SUBMITTED");
		assertEquals("SUBMITTED", uncached.updateProductMetadata(product).getProductStatus());
		assertTrue(entries(storage.resolve("Case1.zip")).get("metadata.json").contains("SUBMITTED"));

		// An id 1000 above the created one has no record, so both update calls must throw
		// PersistenceException.
		product.setId(product.getId() + 1000);
		assertThrows(PersistenceException.class, () -> uncached.updateProduct(product, bytes("x"), false));
		assertThrows(PersistenceException.class, () -> uncached.updateProductMetadata(product));
	}

	@Test
	void openProductReadsTheContentAndCachesTheArchiveUntilClosed() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		// With the cached copy deleted, openProduct must still return the content from the archive
		// and recreate the cached copy.
		services.deleteArchiveStructure(cached("Case1.zip").toString());
		assertFalse(Files.exists(cached("Case1.zip")));

		assertEquals("content", text(services.openProduct(product.getProductBinArtifact()).getContent()));
		assertTrue(Files.exists(cached("Case1.zip")));
	}

	@Test
	void artifactsOfEachTypeAreStoredAndReadBack() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		services.deleteArchiveStructure(cached("Case1.zip").toString());

		// One artifact of each type is created, each named after its artifact type, after the
		// cached copy has been removed.
		for (ProductArtifactMetadata artifact : List.of(new ProductPdfArtifactMetadata(1),
				new ReceiptArtifactMetadata(1), new CalculationArtifactMetadata(1))) {
			artifact.setName(artifact.getArtifactType() + ".pdf");
			artifact.setProduct(product);
			services.createNewProductArtifact(artifact, content("pdf of " + artifact.getArtifactType()));
		}

		// The product is looked up again so the artifact lists come from storage. Each type lands
		// in its own list, and the receipt also appears as an entry under artifacts in the
		// archive.
		ProductMetadata stored = (ProductMetadata) services.findProduct(user, "Case1.zip", storage.toString()).get();
		assertEquals("PRODUCT_PDF.pdf", stored.getProductPdfArtifacts().get(0).getName());
		assertEquals("RECEIPT_PDF.pdf", stored.getReceiptArtifacts().get(0).getName());
		CalculationArtifactMetadata calculation = stored.getCalculationArtifacts().get(0);
		assertEquals("pdf of CALCULATION_PDF", text(services.getProductArtifactContent(calculation).getContent()));
		assertEquals("pdf of RECEIPT_PDF", entries(storage.resolve("Case1.zip")).get("artifacts/RECEIPT_PDF.pdf"));
	}

	@Test
	void annexesAreStoredListedCountedAndDeleted() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		Annex first = createAnnex(product, "a.txt", "SCAN", "aaa");
		createAnnex(product, "b.txt", "SCAN", "bb");
		createAnnex(product, "c.txt", "MAIL", "c");

		// Lookup by name returns the annex with the id of the one created, and updateAnnex returns
		// the changed description.
		Annex found = services.getAnnexMetadata(product, "a.txt").get();
		assertEquals(first.getId(), found.getId());
		((AnnexMetadata) found).setDescription("described");
		assertEquals("described", services.updateAnnex(found).getDescription());
		assertEquals("aaa", text(services.getAnnexContent(found).getContent()));
		assertEquals(Map.of("a.txt", "aaa", "b.txt", "bb", "c.txt", "c"), services.getAllAnnexes(product).stream()
				.collect(Collectors.toMap(annex -> annex.getAnnexMetadata().getName(), annex -> text(annex.getContent()))));

		// The type filter scan matches SCAN ignoring case, so two of the three annexes qualify.
		AnnexMetadataFilter filter = new AnnexMetadataFilter();
		filter.setProduct(product);
		filter.setType("scan");
		assertEquals(List.of("a.txt", "b.txt"), services.listAnnexMetadata(0, 10, user, filter,
				QuerySortOrder.asc("name").build()).map(Annex::getName).collect(Collectors.toList()));
		// Listing honours paging, so offset 1 and size 1 give one annex. countAnnexes with size 1
		// still reports both.
		assertEquals(1, services.listAnnexMetadata(1, 1, user, filter, null).count());
		assertEquals(2, services.countAnnexes(0, 1, user, filter));
		assertEquals(Map.of("SCAN", 2, "MAIL", 1), services.countAnnexesGroupedByType(product));
		// Total size is the sum of content lengths, 3 + 2 + 1 = 6 bytes. The cached archive's
		// metadata.json names each annex.
		assertEquals(6, services.getTotalAnnexesSize(product));
		assertEquals(3, services.getTotalAnnexesNumber(product));
		assertTrue(entries(Files.readAllBytes(cached("Case1.zip"))).get("metadata.json").contains("\"b.txt\""));

		// Deleting removes the annex entry and its name from metadata.json in the cached archive.
		// A second delete of the same annex must throw PersistenceException.
		services.deleteAnnex(found);
		assertEquals(2, services.getTotalAnnexesNumber(product));
		Map<String, String> archive = entries(Files.readAllBytes(cached("Case1.zip")));
		assertFalse(archive.containsKey("annexes/a.txt"));
		assertFalse(archive.get("metadata.json").contains("\"a.txt\""));
		assertThrows(PersistenceException.class, () -> services.deleteAnnex(found));
	}

	@Test
	void dropBoxTicketsAreStoredFoundAndRemoved() {
		ProductMetadata product = createProduct("Case1.zip", "content");
		// Tickets are found by product and annex type: SCAN finds T-1 and an unknown type finds
		// nothing. Removing one ticket leaves only the other.
		DropBoxMetadata scan = services.createNewDropBoxTicket(ticket(product, "SCAN", "T-1"));
		services.createNewDropBoxTicket(ticket(product, "MAIL", "T-2"));

		assertEquals("T-1", services.getDropBoxTicket(product, "SCAN").get().getTicket());
		assertFalse(services.getDropBoxTicket(product, "FAX").isPresent());
		assertEquals(2, services.getAllDropBoxTickets(product).size());
		services.removeDropBoxTicket(scan);
		assertEquals(List.of("T-2"), services.getAllDropBoxTickets(product).stream().map(DropBoxMetadata::getTicket)
				.collect(Collectors.toList()));
	}

	@Test
	void productsAreDeletedWithTheirDependentDataAndOnlyDeleteProductRemovesTheArchive() {
		ProductMetadata first = createProduct("A.zip", "a");
		createAnnex(first, "a.txt", "SCAN", "a");
		services.createNewDropBoxTicket(ticket(first, "SCAN", "T-1"));
		createProduct("B.zip", "b");
		createProduct("C.zip", "c");

		// deleteProduct removes the record, its annexes, its drop box tickets and the archive file
		// under storage.
		services.deleteProduct(first);
		assertFalse(services.findProduct(user, "A.zip", storage.toString()).isPresent());
		assertEquals(0, services.getTotalAnnexesNumber(first));
		assertTrue(services.getAllDropBoxTickets(first).isEmpty());
		assertFalse(Files.exists(storage.resolve("A.zip")));

		// Both persistence deletes drop records only, so the archives of B.zip and C.zip stay on
		// disk.
		services.deleteProductFromPersistence("B.zip", storage.toString());
		assertEquals(List.of("C.zip"), names(null, 0, 10, null));
		services.deleteAllProductsFromPersistence(user);
		assertEquals(0, services.countProductMetadata(0, 10, user, null));
		assertTrue(Files.exists(storage.resolve("B.zip")) && Files.exists(storage.resolve("C.zip")));
	}

	@Test
	void productArchivesAreExportedAndPublished() throws Exception {
		ProductMetadata product = createProduct("Case1.zip", "content");
		createAnnex(product, "a.txt", "SCAN", "aaa");
		// Right after creation, the export archive is expected to be byte for byte the cached
		// copy.
		assertArrayEquals(Files.readAllBytes(cached("Case1.zip")),
				services.createProductArchiveForExport(product).getRight());

		// After an update the cached copy is removed and the remarks are changed locally without
		// saving. The rebuilt export must still hold the annex and a metadata.json with the
		// unsaved remarks.
		services.updateProduct(product, bytes("content"), true);
		services.deleteArchiveStructure(cached("Case1.zip").toString());
		product.setRemarks("exported");
		Map<String, String> exported = entries(services.createProductArchiveForExport(product).getRight());
		assertEquals("aaa", exported.get("annexes/a.txt"));
		assertTrue(exported.get("metadata.json").contains("exported") && exported.get("metadata.json").contains("a.txt"));

		// getProductContent takes the product content out of a published archive and returns bytes
		// that are not an archive unchanged.
		byte[] published = services.createProductArchiveForPublish(product, content("published")).getRight();
		assertEquals("published", text(services.getProductContent(published)));
		assertEquals("plain bytes", text(services.getProductContent(bytes("plain bytes"))));
	}

	/**
	 * Builds a product with every field the filter test uses and stores it with its own name as
	 * content.
	 */
	private void create(String name, int productYear, int applicationYear, String metaVersion, String identifier,
			String owner, String status, String subtype) {
		ProductMetadata product = newProduct(name);
		product.setProductYear(productYear);
		product.setApplicationYear(applicationYear);
		product.setMetaVersion(metaVersion);
		product.setProductIdentifier(identifier);
		product.setProductOwner(owner);
		product.setProductStatus(status);
		product.setProductSubtype(subtype);
		services.createProductWithContent(product, content(name));
	}

	/**
	 * Returns the names on one page of the test user's products, optionally filtered and sorted.
	 */
	private List<String> names(ProductMetadataFilter filter, int offset, int size, List<QuerySortOrder> sortOrders) {
		return services.listProductMetadata(offset, size, user, filter, sortOrders).map(ProductMetadata::getName)
				.collect(Collectors.toList());
	}

	/**
	 * Applies the criteria to an empty filter and expects exactly one match, both when listing and
	 * when counting.
	 */
	private void assertFiltered(String expected, Consumer<ProductMetadataFilter> criteria) {
		ProductMetadataFilter filter = new ProductMetadataFilter();
		criteria.accept(filter);
		assertEquals(List.of(expected), names(filter, 0, 10, null));
		assertEquals(1, services.countProductMetadata(0, 10, user, filter));
	}

	/**
	 * Builds an unsaved drop box ticket for a product and annex type, dated now.
	 */
	private static DropBoxMetadata ticket(ProductMetadata product, String annexType, String ticket) {
		DropBoxMetadata metadata = new DropBoxMetadata();
		metadata.setProduct(product);
		metadata.setAnnexType(annexType);
		metadata.setTicket(ticket);
		metadata.setCreationDate(OffsetDateTime.now());
		return metadata;
	}
}
