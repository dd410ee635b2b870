package com.calbetra.services;

import com.calbetra.persistence.nitrite.PersistenceException;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.AnnexMetadataFilter;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.DropBoxMetadata;
import com.calbetra.services.data.Product;
import com.calbetra.services.data.ProductArtifact;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductMetadataFilter;
import com.calbetra.services.data.User;
import com.vaadin.flow.data.provider.QuerySortOrder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The services of an application's data context: products with their archives, artifacts,
 * annexes and drop-box tickets.
 *
 */
public interface ServiceContainer {

	/**
	 * Finds a product by its whole name and location, in any case.
	 * 
	 * @param user The user.
	 * @param name The product name.
	 * @param location The folder of the archive.
	 * @return The product, if found.
	 * @throws PersistenceException When the search fails.
	 */
	Optional<Product> findProduct(User user, String name, String location) throws PersistenceException;

	/**
	 * Lists one page of products.
	 * 
	 * @param offset The first row.
	 * @param size The number of rows.
	 * @param user The user.
	 * @param searchCriteria The filter, may be null.
	 * @param sortOrders The sort orders; only the first is used. Newest change first when empty.
	 * @return The products of the page.
	 */
	Stream<ProductMetadata> listProductMetadata(int offset, int size, User user, ProductMetadataFilter searchCriteria,
			List<QuerySortOrder> sortOrders);

	/**
	 * Counts the products that match a filter.
	 * 
	 * @param offset The first row.
	 * @param size The number of rows.
	 * @param user The user.
	 * @param searchCriteria The filter, may be null.
	 * @return The number of all matching products.
	 */
	int countProductMetadata(int offset, int size, User user, ProductMetadataFilter searchCriteria);

	/**
	 * Imports the product of an archive file, or returns the existing product.
	 * 
	 * @param user The user.
	 * @param productName The product name.
	 * @param archiveName The path of the archive file.
	 * @param archiveLocation The folder of the archive.
	 * @return The product.
	 * @throws PersistenceException When the import fails.
	 * @throws UnsupportedMetaVersionException When the archive's meta version is not supported.
	 */
	Optional<ProductMetadata> synchroniseProduct(User user, String productName, String archiveName,
			String archiveLocation) throws PersistenceException, UnsupportedMetaVersionException;

	/**
	 * On the executor, imports the archives found only in the user's storage location and drops
	 * the records whose archive is gone.
	 * 
	 * @param user The user.
	 * @throws PersistenceException When the work cannot be started.
	 */
	void synchroniseProducts(User user) throws PersistenceException;

	/**
	 * Imports the product, its artifacts and annexes from the metadata of an archive file.
	 * 
	 * @param user The user.
	 * @param archiveName The file name of the archive.
	 * @param path The path of the archive file.
	 * @param archiveLocation The folder of the archive.
	 * @return The new product.
	 * @throws PersistenceException When the import fails.
	 * @throws UnsupportedMetaVersionException When the archive's meta version is not supported.
	 * @throws ProductAlreadyExistsException When the product exists already.
	 */
	Optional<ProductMetadata> createNewProduct(User user, String archiveName, String path, String archiveLocation)
			throws PersistenceException, UnsupportedMetaVersionException, ProductAlreadyExistsException;

	/**
	 * Compares the archives of the user's storage location with the stored products.
	 * 
	 * @param user The user.
	 * @return The names found only on disk (left) and only in the database (right).
	 * @throws PersistenceException When the comparison fails.
	 */
	Pair<List<String>, List<String>> getDeltaProductNames(User user) throws PersistenceException;

	/**
	 * Reads the product out of a publish archive.
	 * 
	 * @param source The bytes of the publish archive.
	 * @return The product, or the source when it is no such archive.
	 */
	byte[] getProductContent(byte[] source);

	/**
	 * Removes every product record with its tickets and annexes; the archives stay.
	 * 
	 * @param user The user.
	 * @throws PersistenceException When the removal fails.
	 */
	void deleteAllProductsFromPersistence(User user) throws PersistenceException;

	/**
	 * Removes the records of a product with its tickets and annexes; the archive stays.
	 * 
	 * @param name The product name.
	 * @param location The folder of the archive.
	 * @throws PersistenceException When the removal fails.
	 */
	void deleteProductFromPersistence(String name, String location) throws PersistenceException;

	/**
	 * Removes the cached copy of an archive.
	 * 
	 * @param archiveLocation The path of the cached copy.
	 * @throws PersistenceException When the removal fails.
	 */
	void deleteArchiveStructure(String archiveLocation) throws PersistenceException;

	/**
	 * Updates the record and the archive content of a product.
	 * 
	 * @param product The product with the new values.
	 * @param productContent The new content.
	 * @param exportToLocation Whether an updated cached copy replaces the archive at its location.
	 * @return The updated product.
	 * @throws PersistenceException When the product is unknown or the update fails.
	 */
	ProductMetadata updateProduct(ProductMetadata product, byte[] productContent, boolean exportToLocation)
			throws PersistenceException;

	/**
	 * Adds an artifact to the record and the archive of its product.
	 * 
	 * @param artifactInfo The artifact.
	 * @param artifactContent Its content.
	 * @return The updated product.
	 * @throws PersistenceException When the creation fails.
	 */
	Optional<Product> createNewProductArtifact(ProductArtifact artifactInfo, ArtifactContent artifactContent)
			throws PersistenceException;

	/**
	 * Reads the content of an artifact.
	 * 
	 * @param artifact The artifact.
	 * @return Its content.
	 * @throws PersistenceException When the reading fails.
	 */
	ArtifactContent getProductArtifactContent(ProductArtifact artifact) throws PersistenceException;

	/**
	 * Makes a publish archive of a product in memory.
	 * 
	 * @param product The product.
	 * @param productContent The content to publish.
	 * @return The product and the archive bytes.
	 * @throws PersistenceException When the archive cannot be made.
	 */
	Pair<ProductMetadata, byte[]> createProductArchiveForPublish(ProductMetadata product,
			ArtifactContent productContent) throws PersistenceException;

	/**
	 * Stores a drop-box ticket.
	 * 
	 * @param ticket The ticket.
	 * @return The stored ticket.
	 * @throws PersistenceException When the product is unknown or the ticket cannot be stored.
	 */
	DropBoxMetadata createNewDropBoxTicket(DropBoxMetadata ticket) throws PersistenceException;

	/**
	 * Finds the drop-box ticket of a product for an annex type.
	 * 
	 * @param product The product.
	 * @param type The annex type.
	 * @return The ticket, if any.
	 * @throws PersistenceException When the search fails.
	 */
	Optional<DropBoxMetadata> getDropBoxTicket(Product product, String type) throws PersistenceException;

	/**
	 * Lists the drop-box tickets of a product.
	 * 
	 * @param product The product.
	 * @return The tickets.
	 * @throws PersistenceException When the search fails.
	 */
	List<DropBoxMetadata> getAllDropBoxTickets(Product product) throws PersistenceException;

	/**
	 * Removes a drop-box ticket.
	 * 
	 * @param dropBoxMetadata The ticket.
	 * @throws PersistenceException When the removal fails.
	 */
	void removeDropBoxTicket(DropBoxMetadata dropBoxMetadata) throws PersistenceException;

	/**
	 * Creates a product: its record, its archive at its location and, with a cache, its cached
	 * copy.
	 * 
	 * @param newProduct The product.
	 * @param productContent Its content.
	 * @return The new product.
	 * @throws PersistenceException When it exists already or cannot be created.
	 */
	ProductMetadata createProductWithContent(ProductMetadata newProduct, ArtifactContent productContent)
			throws PersistenceException;

	/**
	 * Reads the content of a product's bin artifact and copies its archive into the cache.
	 * 
	 * @param artifact The bin artifact.
	 * @return Its content.
	 * @throws PersistenceException When the product cannot be opened.
	 */
	ArtifactContent openProduct(ProductArtifact artifact) throws PersistenceException;

	/**
	 * Updates the record of a product and the metadata of its archive.
	 * 
	 * @param product The product with the new values.
	 * @return The updated product.
	 * @throws PersistenceException When the product is unknown or the update fails.
	 */
	ProductMetadata updateProductMetadata(ProductMetadata product) throws PersistenceException;

	/**
	 * Deletes a product: its record, tickets, annexes and archive.
	 * 
	 * @param product The product.
	 * @throws PersistenceException When the deletion fails.
	 */
	void deleteProduct(Product product) throws PersistenceException;

	/**
	 * Makes the archive of a product for export.
	 * 
	 * @param product The product.
	 * @return The product and the archive bytes.
	 * @throws PersistenceException When the archive cannot be made.
	 */
	Pair<ProductMetadata, byte[]> createProductArchiveForExport(ProductMetadata product) throws PersistenceException;

	/**
	 * Updates the record of an annex.
	 * 
	 * @param annex The annex with the new values.
	 * @return The updated annex.
	 * @throws PersistenceException When the annex is unknown or the update fails.
	 */
	Annex updateAnnex(Annex annex) throws PersistenceException;

	/**
	 * Reads all annexes of a product with their content.
	 * 
	 * @param product The product.
	 * @return The annexes.
	 * @throws PersistenceException When the reading fails.
	 */
	List<AnnexContent> getAllAnnexes(Product product) throws PersistenceException;

	/**
	 * Reads the content of an annex.
	 * 
	 * @param metadata The annex.
	 * @return Its content.
	 * @throws PersistenceException When the reading fails.
	 */
	AnnexContent getAnnexContent(Annex metadata) throws PersistenceException;

	/**
	 * Lists one page of the annexes of a product.
	 * 
	 * @param offset The first row.
	 * @param size The number of rows.
	 * @param user The user.
	 * @param annexFilter The filter, with the product.
	 * @param sortOrders The sort orders; only the first is used. Newest change first when empty.
	 * @return The annexes of the page.
	 */
	Stream<AnnexMetadata> listAnnexMetadata(int offset, int size, User user, AnnexMetadataFilter annexFilter,
			List<QuerySortOrder> sortOrders);

	/**
	 * Counts the annexes that match a filter.
	 * 
	 * @param offset The first row.
	 * @param size The number of rows.
	 * @param user The user.
	 * @param annexFilter The filter, with the product.
	 * @return The number of all matching annexes.
	 */
	int countAnnexes(int offset, int size, User user, AnnexMetadataFilter annexFilter);

	/**
	 * Counts the annexes of a product by type.
	 * 
	 * @param product The product.
	 * @return The number of annexes of each type.
	 * @throws PersistenceException When the count fails.
	 */
	Map<String, Integer> countAnnexesGroupedByType(Product product) throws PersistenceException;

	/**
	 * Sums the sizes of the annexes of a product.
	 * 
	 * @param product The product.
	 * @return The total size.
	 */
	int getTotalAnnexesSize(Product product);

	/**
	 * Counts the annexes of a product.
	 * 
	 * @param product The product.
	 * @return The number of annexes.
	 */
	int getTotalAnnexesNumber(Product product);

	/**
	 * Adds an annex to the records and to the archive of its product.
	 * 
	 * @param annex The annex.
	 * @param annexContent Its content.
	 * @return The stored annex.
	 * @throws PersistenceException When the creation fails.
	 */
	Annex createNewAnnex(Annex annex, AnnexContent annexContent) throws PersistenceException;

	/**
	 * Finds an annex of a product by name.
	 * 
	 * @param product The product.
	 * @param name The annex name.
	 * @return The annex, if found.
	 * @throws PersistenceException When the search fails.
	 */
	Optional<Annex> getAnnexMetadata(Product product, String name) throws PersistenceException;

	/**
	 * Deletes an annex from the records and the archive.
	 * 
	 * @param annex The annex.
	 * @throws PersistenceException When the annex is missing or the deletion fails.
	 */
	void deleteAnnex(Annex annex) throws PersistenceException;
}
