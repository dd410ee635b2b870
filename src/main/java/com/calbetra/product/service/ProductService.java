/*
 * Keeps product records, with their artifacts, annexes and drop-box tickets, in three Nitrite
 * repositories in step with product archives on disk, and hands all archive reading and writing to
 * a FileStore. Product and annex creation and product updates change the database, commit, re-read
 * the record by id and then write the archive. Archive access goes to the cached copy under
 * basePath on the optional cache file system when that copy exists, and otherwise to the archive
 * at the product's location on the default file system. openProduct and createProductWithContent
 * place copies into that cache. configure must run before methods that read configuration,
 * basePath or contentVersion.
 */
package com.calbetra.product.service;

import static org.dizitart.no2.objects.filters.ObjectFilters.and;
import static org.dizitart.no2.objects.filters.ObjectFilters.eq;
import static org.dizitart.no2.objects.filters.ObjectFilters.regex;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.core.MetaVersions;
import com.calbetra.persistence.nitrite.PersistenceProvider;
import com.calbetra.services.ArchiveService;
import com.calbetra.services.ConfigurableService;
import com.calbetra.services.FileStore;
import com.calbetra.persistence.nitrite.PersistenceException;
import com.calbetra.services.ProductAlreadyExistsException;
import com.calbetra.services.ServiceSettings;
import com.calbetra.services.StorageException;
import com.calbetra.services.UnsupportedMetaVersionException;
import com.calbetra.services.config.Configuration;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.AnnexMetadataFilter;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.CalculationArtifactMetadata;
import com.calbetra.services.data.DropBoxMetadata;
import com.calbetra.services.data.Product;
import com.calbetra.services.data.ProductArtifact;
import com.calbetra.services.data.ProductArtifactContent;
import com.calbetra.services.data.ProductArtifactMetadata;
import com.calbetra.services.data.ProductArtifactType;
import com.calbetra.services.data.ProductBinArtifactMetadata;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductMetadataFilter;
import com.calbetra.services.data.ProductPdfArtifactMetadata;
import com.calbetra.services.data.ReceiptArtifactMetadata;
import com.calbetra.services.data.SerializableAnnex;
import com.calbetra.services.data.SerializableProduct;
import com.calbetra.services.data.SerializableProductArtifact;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserPreferences;
import com.calbetra.services.data.entities.PersistableAnnex;
import com.calbetra.services.data.entities.PersistableCalculationArtifact;
import com.calbetra.services.data.entities.PersistableDropboxTicket;
import com.calbetra.services.data.entities.PersistableProduct;
import com.calbetra.services.data.entities.PersistableProductArtifact;
import com.calbetra.services.data.entities.PersistableProductBinArtifact;
import com.calbetra.services.data.entities.PersistableProductPdfArtifact;
import com.calbetra.services.data.entities.PersistableReceiptArtifact;
import com.calbetra.services.data.entities.PersistableUser;
import com.calbetra.services.persistence.PersistenceService;
import com.calbetra.services.util.NameUtils;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.provider.SortDirection;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteId;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.Cursor;
import org.dizitart.no2.objects.ObjectFilter;
import org.dizitart.no2.objects.ObjectRepository;

/**
 * Serves three service interfaces from one object. The repositories, FileStore, executor and cache
 * file system are fixed at construction, while the event bus, configuration, content version,
 * locale and base path are mutable fields filled by configure and the setters.
 */
public class ProductService implements ConfigurableService, PersistenceService, ArchiveService  {
	
	/**
	 * Version stamped into each ProductMetadata, AnnexMetadata and artifact metadata object the
	 * mappers build; a change affects only objects mapped after it.
	 */
	private int contentVersion; 
	/**
	 * Read by toString and nowhere else in this class.
	 */
	private Locale locale;
	/**
	 * Directory on the cache file system holding one cached archive per product name, e.g.
	 * basePath "/cache" and product "case1" give "/cache/case1". It is null until configure or
	 * setBasePath runs, so cache lookups need it set first.
	 */
	private String basePath;

	/**
	 * Kept from configure and read here by toString alone.
	 */
	private  SerializableEventBus eventBus;
	/**
	 * Source of the metadata and product file-name patterns and of the archive extension. It is
	 * null until configure runs, so before then createNewProduct and getDeltaProductNames throw,
	 * and getProductContent falls back to returning its input.
	 */
	private  Configuration configuration;

	/**
	 * Holds the open database; getNitrite casts its database to Nitrite on each call.
	 */
	private final PersistenceProvider<?> provider;
	/**
	 * Cache file system for working copies of archives. When it is null, archive reads and writes
	 * go to the default file system instead.
	 */
	private final FileSystem fileSystem;
	/**
	 * Set once in the constructor to whether fileSystem is non-null; each cache branch below tests
	 * it before touching fileSystem or basePath.
	 */
	private boolean fileSystemEnabled=false;

	private final UserService userService;
	/**
	 * Nitrite collections "products", "dropbox_tickets" and "annexes". Annexes and tickets refer
	 * to their product through a "product" field holding the product id, which removeDependentData
	 * uses to delete them.
	 */
	private final ObjectRepository<PersistableProduct> productRepository;
	private final ObjectRepository<PersistableDropboxTicket> dropboxTicketRepository;
	private final ObjectRepository<PersistableAnnex> annexRepository;
	
	/**
	 * Performs all archive I/O for this service; built from getFileStoreSettings() in the
	 * constructor, before configure has run.
	 */
	private final FileStore fileStore;
	/**
	 * Runs the background work started by synchroniseProducts.
	 */
	private final ExecutorService executor;
	
	/**
	 * Opens the three repositories from the provider's database, so the provider must already hold
	 * an open Nitrite database when this runs.
	 */
	public ProductService(PersistenceProvider<?> provider,
			FileSystem  fileSystem,
			ExecutorService executor,
			UserService userService){
		this.provider=provider;
		this.executor=executor;
		this.fileSystem=fileSystem;
		this.userService=userService;
		// A null file system turns the cache off, so archive paths then resolve to the product's
		// location on the default file system.
		if(null != fileSystem) {
			this.fileSystemEnabled=true;
		}
		fileStore = new FileStore(getFileStoreSettings());

		//initialize repositories
		productRepository = this.getNitrite().getRepository("products",PersistableProduct.class);
		dropboxTicketRepository=this.getNitrite().getRepository("dropbox_tickets",PersistableDropboxTicket.class);
		annexRepository=this.getNitrite().getRepository("annexes",PersistableAnnex.class);
	}

	/**
	 * Fills the mutable settings in one call. Until it runs, configuration and basePath are null
	 * and contentVersion is 0.
	 */
	@Override
	public void configure(SerializableEventBus eventBus, 
			Configuration configuration,
			int contentVersion,
			Locale locale,
			String basePath) {
		this.eventBus = eventBus;
		this.configuration = configuration;
		this.contentVersion=contentVersion;
		this.locale=locale;
		this.basePath=basePath;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale=locale;
	}

	/**
	 * Affects metadata mapped after the call; objects already returned keep the version they were
	 * built with.
	 */
	@Override
	public void setContentVersion(int contentVersion) {
		this.contentVersion=contentVersion;
	}

	/**
	 * Later cache checks look under the new directory, so copies placed under an earlier base path
	 * are no longer found.
	 */
	@Override
	public void setBasePath(String basePath) {
		this.basePath=basePath;
	}
	
	boolean isFileSystemEnabled() {
		return this.fileSystemEnabled ;
	}

	/**
	 * Looks up a product by name and location and maps the hit to ProductMetadata. With no match
	 * the result is empty, and any query error is logged and rethrown as PersistenceException.
	 */
	@Override
	public Optional<Product> findProduct(User user, String name, String location) throws PersistenceException {
		Optional<Product> result = Optional.empty();
		// Anchored, case-insensitive match on the whole value: a name of "Case1" finds a stored
		// "case1" but not "case10". Name and location go through NameUtils.escapeForRegex first.
		String filterPattern = "(?i)^%s$";
		try {

			// firstOrDefault returns null when nothing matches, and returns the first record when
			// several stored products differ from the input only in letter case.
			PersistableProduct product =  this.getProductRepository().find(and(
					regex("name",String.format(filterPattern,NameUtils.escapeForRegex(name))),
					regex("location",String.format(filterPattern,NameUtils.escapeForRegex(location)))
					)).firstOrDefault();

			if(null != product) {
				result = Optional.of(this.toProductMetadata(product));
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getProduct: failed to search for product:%s and location:%s",
							this.getClass().getSimpleName(),
							name,
							location),
					e);
			throw new PersistenceException(
					String.format("%s#getProduct: failed to search for product:%s and location:%s",
							this.getClass().getSimpleName(),
							name,
							location),
					e);
		}

		return result;
	}

	/**
	 * Returns one page of products. When no sort order is given, the newest lastChangeDate comes
	 * first, and a null or empty filter lists the whole collection.
	 */
	@Override
	public Stream<ProductMetadata> listProductMetadata(int offset,
			int size,
			User user,
			ProductMetadataFilter searchCriteria,
			List<QuerySortOrder> sortOrders) {

		List<ProductMetadata> productList = new ArrayList<>();
		FindOptions orderingOptions = FindOptions.sort("lastChangeDate", SortOrder.Descending);
		// Only the first requested sort order is applied, so a grid sorted by name and then by
		// date is ordered by name alone.
		if(null != sortOrders && !sortOrders.isEmpty()) {
			orderingOptions = FindOptions.sort(
					sortOrders.get(0).getSorted(), 
					this.toSortOrder(sortOrders.get(0).getDirection()));
		}
		

		// Empty when the filter is null or sets no criteria, in which case the unfiltered find
		// below is used.
		Optional<ObjectFilter> productFilter = this.buildProductFilter(searchCriteria);
		Cursor<PersistableProduct> productCursor = null;

		if(productFilter.isPresent()){
			// thenLimit skips offset records and returns at most size, e.g. offset 20 and size 10
			// give the 21st to 30th records in sort order.
			productCursor = this.getProductRepository().find(productFilter.get(), orderingOptions.thenLimit(offset, size));
		}else{
			productCursor = this.getProductRepository().find(orderingOptions.thenLimit(offset, size));
		}

		// The cursor is drained into a list here, so the returned stream holds mapped objects
		// rather than reading the repository lazily.
		Iterator<PersistableProduct> iterator = productCursor.iterator();

		while(iterator.hasNext()) {
			PersistableProduct product = iterator.next();
			productList.add(toProductMetadata(product));
		}
		return productList.stream();
	}

	/**
	 * Counts matching products for paging. totalCount reports the matches of the filter rather
	 * than the size of the offset and size page, e.g. 57 matches give 57 whichever page is asked
	 * for.
	 */
	@Override
	public int countProductMetadata(int offset, int size, User user, ProductMetadataFilter searchCriteria) {
		int totalCount = 0;
		Optional<ObjectFilter> productFilter = this.buildProductFilter(searchCriteria);
		if(productFilter.isPresent()){
			totalCount = this.getProductRepository().find(productFilter.get(),FindOptions.limit(offset, size)).totalCount();
		}else{
			totalCount = this.getProductRepository().find(FindOptions.limit(offset, size)).totalCount();
		}
		return totalCount;
	}

	/**
	 * Registers one archive whose full path is passed as archiveName. A product that already
	 * exists is returned as the result rather than as an error, so repeated calls for the same
	 * archive give the same product.
	 */
	@Override
	public Optional<ProductMetadata> synchroniseProduct(User user, String productName, String archiveName, String archiveLocation) throws PersistenceException,UnsupportedMetaVersionException {
		Optional<ProductMetadata> product = Optional.empty();
		try {

			// As used below, the key is the archive's file name and the value is its directory,
			// both split by the default file system's rules.
			Pair<String, String> archiveNameAndLocation = this.getFileStore().splitArchivePath(
					archiveName, 
					java.nio.file.FileSystems.getDefault());
			product = this.createNewProduct(user, 
					archiveNameAndLocation.getKey(), 
					archiveName, 
					archiveNameAndLocation.getValue());

		}catch(UnsupportedMetaVersionException e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#synchroniseProduct: error synchronizing product:%s",
							this.getClass().getSimpleName(),
							archiveName),
					e);

			// Rethrown unchanged so callers can tell an unsupported meta version apart from other
			// failures.
			throw e;

		}catch(ProductAlreadyExistsException e) { //this is not an error, rather a warn - but still error flow 
			// The exception carries the stored product, which becomes the return value; only a
			// warning is logged.
			product = e.getExistingProduct();
			this.getLogger().log(Level.WARNING,
					String.format("%s#synchroniseProduct: product already exists:%s",
							this.getClass().getSimpleName(),
							archiveName));
		}catch(PersistenceException e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#synchroniseProduct: error synchronizing product:%s",
							this.getClass().getSimpleName(),
							archiveName),
					e);
			throw e;
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#synchroniseProduct: error synchronizing product:%s",
							this.getClass().getSimpleName(),
							archiveName),
					e);
			throw new PersistenceException(String.format("%s#synchroniseProduct: error synchronizing product:%s",
					this.getClass().getSimpleName(),
					archiveName),
					e);
		}
		return product;
	}

	/**
	 * Returns at once after handing the work to the executor. The future is discarded and each
	 * Exception inside the task is caught and logged, so the caller learns nothing of the outcome
	 * and nothing reaches it through the throws clause.
	 */
	@Override
	public void synchroniseProducts(User user) throws PersistenceException {	
		CompletableFuture.supplyAsync(
				() -> {
					try {
						//calculates the products present only in the file system and those present only in the database
						Pair<List<String>,List<String>> delta = this.getDeltaProductNames(user);
						// Both deltas being empty means the names on disk and in the database
						// already agree.
						if(delta.getLeft().isEmpty() && delta.getRight().isEmpty()) {
							this.getLogger().log(Level.INFO, 
									String.format("%s#syncroniseProducts: nothing to synchronize between FileSystem and Persistence Layer. Have a nice day :) ",
											this.getClass().getSimpleName()));
						}
						else {
							this.getLogger().log(Level.INFO, 
									String.format("%s#syncroniseProducts: synchronizing products between FileSystem and Persistence Layer ... ",
											this.getClass().getSimpleName()));
							
							// Archives found on disk with no stored product of that name are
							// imported one by one from the user's product storage location.
							delta.getLeft().forEach( productName -> {
								// Each import has its own try, so an unreadable, unsupported or
								// duplicate archive is logged and the loop moves on to the next
								// name.
								try {
									UserPreferences userPreferences = user.getUserPreferences();
									String productLocation = userPreferences.getProductStorageLocation();
									// Full archive path, e.g. location "/data/cases" and name
									// "case1" give "/data/cases/case1" with the default separator.
									String pathToProduct = productLocation.concat(java.nio.file.FileSystems.getDefault().getSeparator()).concat(productName);
									// createNewProduct may rename the archive file to the
									// normalised product name before storing it.
									this.createNewProduct(user, productName, pathToProduct, productLocation);
									this.getLogger().log(Level.INFO, 
											String.format("%s#syncroniseProducts: created new product:%s",
													this.getClass().getSimpleName(),
													productName));

								}catch(Exception e) {
									this.getLogger().log(Level.SEVERE, 
											String.format("%s#syncroniseProducts: failed to create a new product from archive:%s",
													this.getClass().getSimpleName(),
													productName),
											e);
								}
							});

							//removes the products that are present in the database but are not available in the file system
							delta.getRight().forEach( productName -> {
								// Stored products whose names were not found on disk are deleted
								// from the database together with their annexes and tickets; no
								// files are touched.
								try {
									// Name and location must match exactly, so a product stored
									// under another location is not removed here and reappears in
									// the right delta on the next run.
									this.deleteProductFromPersistence(productName,user.getUserPreferences().getProductStorageLocation() );
									this.getLogger().log(Level.INFO, 
											String.format("%s#syncroniseProducts: deleted product:%s",
													this.getClass().getSimpleName(),
													productName));
								}catch(Exception e) {
									this.getLogger().log(Level.SEVERE, 
											String.format("%s#syncroniseProducts: failed to delete product:%s",
													this.getClass().getSimpleName(),
													productName),
											e);
								}
							});
						}
					}catch(Exception e) {
						this.getLogger().log(Level.SEVERE, 
								String.format("%s#syncroniseProducts: failed to synchronise products between FileSystem and Persistence",
										this.getClass().getSimpleName()),
								e);
					}
					// supplyAsync needs a supplier result; the value is never read.
					return null;
				}, 
				this.getExecutor());
	}

	/**
	 * Imports an existing archive. It reads the archive's serialized metadata, checks the meta
	 * version, stores the product under its normalised name with the given user and location,
	 * renames the archive file if the name changed, and then stores the annex records listed in
	 * the metadata. Nothing is written to the database before the duplicate check passes.
	 */
	@Override
	public Optional<ProductMetadata> createNewProduct(User user, String archiveName, String path, String archiveLocation) throws PersistenceException, UnsupportedMetaVersionException, ProductAlreadyExistsException {
		Optional<ProductMetadata> productMetadata = Optional.empty();

		try {

			// Both file-name patterns come from configuration. The "regex:" prefix is the syntax
			// selector used by java.nio path-matcher patterns. The read uses the default file
			// system, not the cache.
			SerializableProduct product = this.getFileStore().readSerializableProduct(
					path,
					"regex:".concat(this.getConfiguration().getString(
							"taxcase.metadata.name.pattern")),
					"regex:".concat(this.getConfiguration().getString(
							"taxcase.metadata.signature.name.pattern")),
					java.nio.file.FileSystems.getDefault());

			// An absent or unreadable metadata file yields null. The PersistenceException thrown
			// here passes through the generic catch below and is wrapped once more.
			if(null == product) {
				throw new PersistenceException(String.format("%s#createNewProduct: error - metadata file non-existent or corrupted for archive:%s",
						this.getClass().getSimpleName(),
						archiveName));
			}

			// The archive's meta version must be one of MetaVersions.getSupportedVersions();
			// anything else is rejected before any database or file change.
			if( !MetaVersions.getSupportedVersions().contains(product.getMetaVersion())){
				this.getLogger().log(Level.SEVERE,
						String.format("%s#createNewProduct: error - archive product meta version is not among the supported ones:%s",
								this.getClass().getSimpleName(),
								product.getMetaVersion()));
				throw new UnsupportedMetaVersionException(
						String.format("%s#createNewProduct: error - archive product meta version is not among the supported ones:%s",
								this.getClass().getSimpleName(),
								product.getMetaVersion()));
			}

			PersistableProduct persistableProduct = this.fromSerializableProduct(product);
			// Optional.get() throws NoSuchElementException when the user id is not stored, and the
			// generic catch turns that into PersistenceException.
			persistableProduct.setUser(this.getUserService().findById(user.getId()).get());
			persistableProduct.setLocation(archiveLocation);
			//first find out if a product with the given name already exists in the persistence layer
			String actualProductName = NameUtils.toProductName(archiveName);
			// The duplicate check uses the name produced by NameUtils.toProductName and the
			// case-insensitive match of findProduct, so an archive that differs from a stored
			// product only in case counts as existing.
			Optional<Product> existingProduct = this.findProduct(user, actualProductName, archiveLocation);
			if( existingProduct.isPresent()) {
				ProductAlreadyExistsException exception = new ProductAlreadyExistsException(String.format("%s#createNewProduct: current file name:%s - new file name:%s, could not be created as it already exists in persistence",
						this.getClass().getSimpleName(),
						archiveName,
						actualProductName));
				// The cast holds because findProduct builds its result with toProductMetadata.
				exception.setExistingProduct((ProductMetadata) existingProduct.get());
				throw exception;
			}

			// When normalising changed the name, the record takes the new name and the archive
			// file is renamed to it in the same directory. This keeps the database name and the
			// file name equal for later lookups by name.
			if( !archiveName.equals(actualProductName)) {
				persistableProduct.setName(actualProductName);
				this.getFileStore().renameArchive(
						archiveName,
						actualProductName,
						archiveLocation,
						java.nio.file.FileSystems.getDefault());
			}else {
				persistableProduct.setName(archiveName);
			}

			// insert assigns the id that the commit persists and getProductById reads back, so the
			// returned metadata carries the stored id and user.
			this.getProductRepository().insert(persistableProduct);
			this.getNitrite().commit();
			productMetadata = Optional.of(toProductMetadata(this.getProductById(persistableProduct.getId()).get()));

			//store the annexes of the archive in the persistence layer
			if( product.getAnnexes() != null && !product.getAnnexes().isEmpty()) {

				// Annex records are linked to the new product id. Their content stays inside the
				// archive, so no file is written here.
				for( SerializableAnnex ann : product.getAnnexes()){
					this.createNewAnnexOnlyInPersistence(ann, productMetadata.get());
				}
			}
			this.getNitrite().commit();
			this.getLogger().log(Level.INFO, 
					String.format("%s#createNewProduct: created new product:%s",
							this.getClass().getSimpleName(),
							persistableProduct.getName()));

		}catch(ProductAlreadyExistsException e) {
			this.getLogger().log(Level.WARNING, 
					String.format("%s#synchroniseProduct: %s",
							this.getClass().getSimpleName(),
							e.getMessage()));
			throw e;

		}catch(UnsupportedMetaVersionException e) {
			this.getLogger().log(Level.SEVERE, 
					String.format("%s#synchroniseProduct: %s",
							this.getClass().getSimpleName(),
							e.getMessage()),
					e);
			throw e;
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE, 
					String.format("%s#createNewProduct: error resurecting a new product from an archive:%s",
							this.getClass().getSimpleName(),
							archiveName),
					e);

			throw new PersistenceException(String.format("%s#createNewProduct: error resurecting a new product from an archive:%s",
					this.getClass().getSimpleName(),
					archiveName),
					e);
		}

		return productMetadata;		
	}


	/**
	 * Compares the archive names listed on disk with all stored product names. Left holds names
	 * found only on disk and right holds names found only in the database. For disk {A, B} and
	 * database {B, C} the result is ([A], [C]), and equal sets give two empty lists. Matching is
	 * exact and case-sensitive, and it ignores location and user.
	 */
	@Override
	public final Pair<List<String>,List<String>> getDeltaProductNames(User user) throws PersistenceException {
		Pair<List<String>,List<String>> result = Pair.of(new ArrayList<>(), new ArrayList<>());
		try {

			// Lists archives in the user's product storage location, passing the configured
			// extension text formatted with ServiceSettings.getExtensionParameter().
			List<String> fileSystemProductNames = this.getFileStore().listArchiveNames(
					user.getUserPreferences().getProductStorageLocation(),
					this.getConfiguration().getFormattedString("taxcase.filename.extension", ServiceSettings.getExtensionParameter()));

			// Names of every stored product, regardless of user or location, with duplicates kept.
			List<String> productNamesInDB= this.getAllProductNames();
			//first get the fileSystem product names that are not present in DB - delta will be an empty list if nothing to synchronise

			List<String> leftDelta = fileSystemProductNames.stream().filter(productName -> !productNamesInDB.contains(productName))
					.collect(Collectors.toList());

			//then find out the product names in DB that are not present in the file system
			List<String> rightDelta = productNamesInDB.stream().filter(productName -> !fileSystemProductNames.contains(productName))
					.collect(Collectors.toList());

			// The pair is replaced only after both deltas are built; any failure is wrapped as
			// PersistenceException instead of returning partial lists.
			result = Pair.of(leftDelta, rightDelta);

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getDeltaProductNames: error calculating delta for product names",
							this.getClass().getSimpleName()),
					e);
			throw new PersistenceException(String.format("%s#getDeltaProductNames: error calculating delta for product names",
					this.getClass().getSimpleName()),
					e);
		}
		return result;
	}

	/**
	 * Extracts the product file from an archive using the configured product and signature name
	 * patterns. When source is not such an archive, or extraction fails for any reason, the array
	 * passed in is returned unchanged and only a warning is logged.
	 */
	@Override
	public final byte[] getProductContent(byte[] source) {
		byte[] result = source;
		try {
			result = this.getFileStore().extractProduct(source,
					this.getConfiguration().getString("taxcase.product.name.pattern"),
					this.getConfiguration().getString("taxcase.product.signature.name.pattern"));
		}catch(Exception e) {
			this.getLogger().log(Level.WARNING,
					String.format("%s#getProductContent: source is not an archive (or if it is is corrupted or does not contain the product) - returning source",
							this.getClass().getSimpleName()),
					e);
		}
		return result;
	}
	
	/**
	 * Deletes each stored product, with its tickets and annexes, from the database, committing per
	 * product; archive files stay on disk. A PersistenceException for one product is logged and
	 * the loop continues, while any other exception ends the loop and is rethrown wrapped.
	 */
	@Override
	public void deleteAllProductsFromPersistence(User user) throws PersistenceException {

		try {
			
			this.getProductRepository().find().forEach(product -> {
				try {
					// Dependent records go first, so no annex or ticket is left referring to a
					// removed product id.
					this.removeDependentData(product.getId());
					this.getProductRepository().remove(product);	
					this.getNitrite().commit();
				}catch(PersistenceException e) {
					this.getLogger().log(Level.SEVERE,
							String.format("%s#deleteAllProductsFromPersistence: error when deleting product from persistence:%s",
									this.getClass().getSimpleName(),
									product.getName()),
							e);
				}	
			});

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#deleteAllProductsFromPersistence: error when deleting all products from persistence",
							this.getClass().getSimpleName()),
					e);
			throw new PersistenceException(String.format("%s#deleteAllProductsFromPersistence: error when deleting all products from persistence",
					this.getClass().getSimpleName()),
					e);
		}
	}

	/**
	 * Does nothing when the cache is off; otherwise FileStore deletes the structure at
	 * archiveLocation on the cache file system.
	 */
	@Override
	public void deleteArchiveStructure(String archiveLocation) throws PersistenceException {
		try {

			if(this.isFileSystemEnabled()) {
				this.getFileStore().deleteArchiveStructure(
						archiveLocation, 
						this.getFileSystem());
			}

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#deleteArchiveStructure: error when deleting archive structure:%s",
							this.getClass().getSimpleName(),
							archiveLocation),
					e);
			throw new PersistenceException(String.format("%s#deleteArchiveStructure: error when deleting archive structure:%s",
					this.getClass().getSimpleName(),
					archiveLocation),
					e);
		}
	}

	/**
	 * Writes the changed metadata to the database, then pushes the new content and the current
	 * annex list into the archive. If the archive step fails, the previous database state is
	 * written back. With exportToLocation, the updated cached copy also replaces the archive at
	 * the product's location.
	 */
	@Override
	public ProductMetadata updateProduct(ProductMetadata product, byte[] productContent, boolean exportToLocation) throws PersistenceException {

		ProductMetadata newProduct = null;
		PersistableProduct newPersistableProduct =null;
		PersistableProduct currentPersistableProduct =null; 
		try {
			if(null == product) {
				this.getLogger().log(Level.WARNING,
						String.format("%s#updateProduct: error - update operation with null input",
								this.getClass().getSimpleName()));
				throw new PersistenceException(String.format("%s#updateProduct: error - update operation with null input",
						this.getClass().getSimpleName()));
			}
			//get existing product
			Optional<PersistableProduct> existingProduct =  this.getProductById(product.getId());
			//keep this in case a rollback is needed
			Optional<PersistableProduct> previousExistingProduct = this.getProductById(product.getId());

			// The two reads give separate objects: the first is edited and saved, and the second
			// keeps the values from before the update for the rollback below. Both must exist.
			if( !existingProduct.isPresent() || !previousExistingProduct.isPresent()) {
				throw new PersistenceException(String.format("%s#updateProduct: cannot update non-existing product: %s",
						this.getClass().getSimpleName(),
						product.getName()));
			}

			newPersistableProduct = existingProduct.get();
			currentPersistableProduct = previousExistingProduct.get();

			// Copies the caller's fields over the stored ones and commits; the re-read that
			// follows makes newProduct reflect what was saved.
			this.updatePersistableProduct(product, newPersistableProduct);
			this.getProductRepository().update(newPersistableProduct);
			this.getNitrite().commit();

			//retrieve the updated product from the repository 
			newProduct =  this.toProductMetadata(this.getProductById(product.getId()).get());
			// Any failure in this block restores currentPersistableProduct, so the database does
			// not keep metadata that the archive never received.
			try {
				//update the file system with the changes
				List<Annex> annexes = this.getAllAnnexesMetadata(newProduct);
				// A cached copy at basePath/name marks the product as open, so the cached archive
				// is updated; without one, the archive at the stored location is updated. The two
				// updateArchive calls differ in their last argument.
				if (this.isFileSystemEnabled() && 
						java.nio.file.Files.exists(this.getFileSystem().getPath(this.getBasePath(), newProduct.getName()))){

					this.getFileStore().updateArchive(
							newProduct,
							productContent,
							annexes,
							this.getBasePath(),
							this.getFileSystem(),
							false);

					// Export copies the freshly updated cached archive over the one at the
					// location: it deletes the old file, reads the cached bytes and writes them to
					// location/name.
					if(exportToLocation){
						//delete the archive from its location
						java.nio.file.Files.deleteIfExists(
								java.nio.file.FileSystems.getDefault().getPath(
										product.getLocation().get(),
										newProduct.getName()));
						byte[] exportedArchive =this.getFileStore().readArchive(
								this.getBasePath().concat(
										this.getFileSystem().getSeparator()).
								concat(newProduct.getName()), 
								this.getFileSystem());

						this.getFileStore().writeArchive(
								product.getLocation().get().concat(java.nio.file.FileSystems.
										getDefault().getSeparator()).concat(newProduct.getName()),
								exportedArchive,
								java.nio.file.FileSystems.getDefault());
					}
				}else {
					//update the archive in its designated location
					this.getFileStore().updateArchive(
							newProduct,
							productContent,
							annexes,
							product.getLocation().get(),
							java.nio.file.FileSystems.getDefault(),
							true);
				}

			}catch(Exception e) {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#updateProduct: file system - error updating product content for: %s",
								this.getClass().getSimpleName(),
								product.getName()),
						e);
				//rollback
				getProductRepository().update(currentPersistableProduct);
				getNitrite().commit();
				throw new PersistenceException(String.format("%s#updateProduct: file system - error updating product content for: %s",
						this.getClass().getSimpleName(),
						product.getName()),
						e);
			}
			this.getLogger().log(Level.INFO,
					String.format("%s#updateProduct: updated product content for: %s",
							this.getClass().getSimpleName(),
							product.getName()));
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#updateProduct: error updating product content for: %s",
							this.getClass().getSimpleName(),
							null == product ? null : product.getName()),
					e);
			throw new PersistenceException(String.format("%s#updateProduct: error updating product content for: %s",
					this.getClass().getSimpleName(),
					null == product ? null : product.getName()),
					e);
		}
		
		return newProduct;
	}

	/**
	 * Adds an artifact record to an existing product, sets its lastChangeDate to now, saves and
	 * re-reads it, and then writes the artifact bytes into the product's archive together with the
	 * current annex list. toPersistableArtifact accepts PDF, receipt and calculation artifacts.
	 */
	@Override
	public Optional<Product> createNewProductArtifact(ProductArtifact artifactInfo, 
			ArtifactContent artifactContent ) throws PersistenceException{
		Optional<Product> product = Optional.empty();

		try {
			if(null == artifactInfo ) {
				this.getLogger().log(Level.WARNING,
						String.format("%s#createNewProductArtifact: error - update operation with null input",
								this.getClass().getSimpleName()));
				throw new PersistenceException(String.format("%s#createNewProductArtifact: error - update operation with null input",
						this.getClass().getSimpleName()));
			}
			//retrieve product from the persistence layer
			Optional<PersistableProduct> existingProduct = this.getProductById(artifactInfo.getProduct().getId());

			if(!existingProduct.isPresent()) {
				throw new PersistenceException(String.format("%s#createNewProductArtifact: cannot create new artifact for non-existing product: %s",
						this.getClass().getSimpleName(),
						artifactInfo.getProduct().getName()));
			}

			PersistableProduct persistableProduct = existingProduct.get();
			//create the new artifact in persistence layer and update product
			PersistableProductArtifact persistableArtifact = this.toPersistableArtifact(artifactInfo);
			// The artifact joins the product's artifact set, so it is saved inside the product
			// record by the update below.
			persistableProduct.getArtifacts().add(persistableArtifact);
			persistableProduct.setLastChangeDate(OffsetDateTime.now());
			this.getProductRepository().update(persistableProduct);
			this.getNitrite().commit();
			ProductMetadata productMetadata = toProductMetadata(this.getProductById(persistableProduct.getId()).get());
			product = Optional.of(productMetadata);
			//first get all product annexes
			List<Annex> annexes = this.getAllAnnexesMetadata(productMetadata);
			//second store the product artifact in the file system
			String archiveName = productMetadata.getLocation().get().concat(
					java.nio.file.FileSystems.getDefault().getSeparator()).concat(
							productMetadata.getName());
			// archivePath stays null when the cache is off; the && below stops before getPath
			// would see it.
			String archivePath = null;
			if( this.isFileSystemEnabled()) {
				archivePath = this.getBasePath().concat(this.getFileSystem().getSeparator()).concat(productMetadata.getName());
			}
			// If the product has a cached copy, the artifact goes into it; otherwise it goes into
			// the archive at location/name on the default file system.
			if (this.isFileSystemEnabled() && 
					java.nio.file.Files.exists(this.getFileSystem().getPath(archivePath))){
				this.getFileStore().addArtifactToCachedArchive(
						productMetadata,
						persistableArtifact.getName(),
						artifactContent.getContent(),
						annexes,
						archivePath,
						this.getFileSystem());
			}else {
				this.getFileStore().addArtifactToArchive(
						productMetadata,
						persistableArtifact.getName(),
						artifactContent.getContent(),
						annexes,
						archiveName,
						java.nio.file.FileSystems.getDefault());
			}

			this.getLogger().log(Level.INFO,
					String.format("%s#createNewProductArtifact: created new artifact:%s",
							this.getClass().getSimpleName(),
							artifactInfo.getName()));
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createNewProductArtifact: error creating new artifact for product: %s",
							this.getClass().getSimpleName(),
							artifactInfo.getProduct().getName()),
					e);
			throw new PersistenceException(String.format("%s#createNewProductArtifact: error creating new artifact for product: %s",
					this.getClass().getSimpleName(),
					artifactInfo.getProduct().getName()),
					e);
		}


		return product;
	}

	/**
	 * Returns the artifact's bytes from the artifacts container of the product archive. It reads
	 * the cached copy when one exists and the archive at the product's location otherwise. For
	 * location "/data", name "case1" and basePath "/cache", the two candidates are "/data/case1"
	 * and "/cache/case1".
	 */
	@Override
	public ArtifactContent getProductArtifactContent(ProductArtifact artifact) throws PersistenceException{

		ProductArtifactContent artifactContent = new ProductArtifactContent();
		try {
			artifactContent.setArtifactMetadata(artifact);
			String archiveName = artifact.getProduct().getLocation().get().concat(java.nio.file.FileSystems.
					getDefault().getSeparator()).concat(artifact.getProduct().getName());
			// Null when the cache is off; the short-circuit test below keeps it from reaching
			// getPath.
			String archivePath = null;
			if( this.isFileSystemEnabled()) {
				archivePath = this.getBasePath().concat(this.getFileSystem().getSeparator()).concat(artifact.getProduct().getName());
			}
			if(this.isFileSystemEnabled() && 
					java.nio.file.Files.exists(this.getFileSystem().getPath(archivePath))) {
				artifactContent.setContent(
						this.getFileStore().readArtifactFromCache(
								archivePath,
								artifact.getProduct().getArtifactsContainerName(),
								artifact.getName(), 
								this.getFileSystem()));
			}else {
				artifactContent.setContent(
						this.getFileStore().readArtifact(
								archiveName,
								artifact.getProduct().getArtifactsContainerName(),
								artifact.getName(),
								java.nio.file.FileSystems.getDefault()));
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getProductArtifactContent: error obtaining the content of the artifact: %s",
							this.getClass().getSimpleName(),
							artifact.getName()),
					e);
			throw new PersistenceException(String.format("%s#getProductArtifactContent: error obtaining the content of the artifact: %s",
					this.getClass().getSimpleName(),
					artifact.getName()),
					e);
		}
		return artifactContent;
	}

	/**
	 * Delegates to FileStore, adding logging and the wrapping of any failure as
	 * PersistenceException.
	 */
	@Override
	public Pair<ProductMetadata,byte[]> createProductArchiveForPublish(ProductMetadata product, ArtifactContent productContent) throws PersistenceException{
		try {
			return this.getFileStore().createPublishArchive(
					product, 
					productContent);
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createProductArchiveForPublish: error creating product archive for publishing for product:%s",
							this.getClass().getSimpleName(),
							product.getName()),
					e);
			throw new PersistenceException(String.format("%s#createProductArchiveForPublish: error creating product archive for publishing for product:%s",
					this.getClass().getSimpleName(),
					product.getName()),
					e);
		}
	}

	/**
	 * Stores a drop-box ticket for a product that must already exist, linking the ticket by
	 * product id. The returned metadata is built from the inserted object and the caller's
	 * product, without a re-read.
	 */
	@Override
	public DropBoxMetadata createNewDropBoxTicket(DropBoxMetadata ticket) throws PersistenceException{
		DropBoxMetadata result = null;

		try {
			//retrieve product from the persistence layer
			Optional<PersistableProduct> existingProduct = this.getProductById(ticket.getProduct().getId());

			if(!existingProduct.isPresent()) {
				throw new PersistenceException(String.format("%s#createNewDropBoxTicket: cannot create drop box ticket for non-existent product",
						this.getClass().getSimpleName()));
			}

			// The mapper copies the annex type, creation date and ticket text; the product link is
			// set on the next line.
			PersistableDropboxTicket persistableTicket = this.toPersistableDropboxTicket(ticket);
			persistableTicket.setProduct(existingProduct.get().getId());
			this.getDropboxTicketRepository().insert(persistableTicket);
			this.getNitrite().commit();
			result = this.toDropBoxMetadata(persistableTicket, ticket.getProduct());
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createNewDropBoxTicket: error in creating a new drop box ticket for product:%s",
							this.getClass().getSimpleName(),
							ticket),
					e);
			throw new PersistenceException(String.format("%s#createNewDropBoxTicket: error in creating a new drop box ticket for product:%s",
					this.getClass().getSimpleName(),
					ticket),
					e);
		}
		return result;
	}

	/**
	 * Finds the first ticket of the product with the given annex type. When none matches,
	 * firstOrDefault gives null, toDropBoxMetadata returns null and the result is empty.
	 */
	@Override
	public Optional<DropBoxMetadata> getDropBoxTicket(Product product, String type) throws PersistenceException{
		Optional<DropBoxMetadata> result = Optional.empty();
		try {
			result = Optional.ofNullable(this.toDropBoxMetadata(
					this.getDropboxTicketRepository().find(and(
							eq("product",product.getId()),
							eq("annexType", type))).firstOrDefault(), product));
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getDropBoxTicket: error in searching for drop box ticket for product:%s",
							this.getClass().getSimpleName(),
							product.getId()),
					e);
			throw new PersistenceException(String.format("%s#getDropBoxTicket: error in searching for drop box ticket for product:%s",
					this.getClass().getSimpleName(),
					product.getId()),
					e);
		}
		return result;
	}

	/**
	 * Maps each ticket stored for the product; the list is empty when there are none.
	 */
	@Override
	public List<DropBoxMetadata> getAllDropBoxTickets(Product product) throws PersistenceException{
		List<DropBoxMetadata> result = new ArrayList<>();
		try {

			this.getDropboxTicketRepository().find(eq("product", product.getId())).forEach(persistableTicket ->{
				result.add(this.toDropBoxMetadata(persistableTicket, product));
			});
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAllDropBoxTickets: error in searching for drop box tickets for product:%s",
							this.getClass().getSimpleName(),
							product.getId()),
					e);
			throw new PersistenceException(String.format("%s#getAllDropBoxTickets: error in searching for drop box tickets for product:%s",
					this.getClass().getSimpleName(),
					product.getId()),
					e);
		}
		return result;
	}

	/**
	 * Removes the ticket with the given id. An unknown id finds null, and then nothing happens and
	 * no error is raised.
	 */
	@Override
	public void removeDropBoxTicket(DropBoxMetadata dropBoxMetadata) throws PersistenceException{
		try {
			PersistableDropboxTicket currentPersistableTicket =this.getDropboxTicketRepository().
					getById(NitriteId.createId(dropBoxMetadata.getId()));

			if(null != currentPersistableTicket) {
				this.getDropboxTicketRepository().remove(currentPersistableTicket);
				this.getNitrite().commit();
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#removeDropBoxTicket: error in removing drop box ticket:%s",
							this.getClass().getSimpleName(),
							dropBoxMetadata),
					e);
			throw new PersistenceException(String.format("%s#removeDropBoxTicket: error in removing drop box ticket:%s",
					this.getClass().getSimpleName(),
					dropBoxMetadata),
					e);
		}
	}

	/**
	 * Creates a product from metadata and content. It checks the user and that no product with the
	 * same name and location exists, inserts and commits, writes a new archive at the location
	 * and, with the cache on, copies that archive into the cache. A failure after the insert
	 * removes the database record again.
	 */
	@Override
	public ProductMetadata createProductWithContent(ProductMetadata new_product, ArtifactContent product_content) throws PersistenceException {

		PersistableProduct persistableProduct = null;
		ProductMetadata product = null;
		try {
			// The result is unwrapped below with get(), so an unknown user id fails the call.
			Optional<PersistableUser> user = this.getUserService().findById(new_product.getUser().getId());
			persistableProduct = this.toPersistableProduct(new_product);
			persistableProduct.setUser(user.get());
			
			Optional<Product> existingProduct = this.findProduct(new_product.getUser(),
					new_product.getName(), 
					new_product.getLocation().get());
			
			// Names are compared ignoring case. The IllegalStateException is caught below and
			// rethrown as PersistenceException.
			if(existingProduct.isPresent()) {
				throw new IllegalStateException(
						String.format("%s#createNewProduct: a product with the same name:%s and location:%s already exists",
								this.getClass().getSimpleName(),
								new_product.getName(),
								new_product.getLocation().get()));
			}
			
			this.getProductRepository().insert(persistableProduct);
			this.getNitrite().commit();
			product= this.toProductMetadata(this.getProductById(persistableProduct.getId()).get()); 
			// The archive is created from the re-read metadata, which carries the stored id and
			// user.
			this.getFileStore().createArchive(product,
					product_content.getContent(), 
					new_product.getLocation().get(),
					FileSystems.getDefault());
			
			//the product was stored to file system, now we have to store it in the product cache
			if (this.isFileSystemEnabled()){
				// Prepares the cache directory for the product name before the copy into
				// basePath/name.
				this.getFileStore().prepareDirectories(
						this.getFileSystem(),
						this.getBasePath(),
						new_product.getName());
				
				// The source is location/name on the default file system and the target is
				// basePath/name on the cache file system, each joined with its own file system's
				// separator.
				this.getFileStore().copyArchive(
						new_product.getLocation()
						.get()
						.concat(FileSystems
								.getDefault()
								.getSeparator())
						.concat(
								product.getName()),
								FileSystems.getDefault(),
								this.getFileSystem(), 
								this.getBasePath().concat(
										this.getFileSystem().getSeparator().concat(
												product.getName())));
			}
			
		}catch(Exception e) {
			//in case something went wrong, roll-back (atomicity of the operation)
			try {
				// The id is null until insert has run, so failures before the insert, such as a
				// duplicate name or an unknown user, skip the removal.
				if(null!=persistableProduct && null != persistableProduct.getId()) {
					this.getProductRepository().remove(persistableProduct);
					this.getNitrite().commit();
				}
			}catch (Exception dbRollbackError) {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#createNewProduct: failed to create new product - rolling back:%s",
								this.getClass().getSimpleName(),
								new_product.getName()),
						dbRollbackError);
				throw new PersistenceException(String.format("%s#createNewProduct: failed to create new product - rolling back:%s",
						this.getClass().getSimpleName(),
						new_product.getName()),
						dbRollbackError);
			}
			
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createNewProduct: failed to create new product:%s",
							this.getClass().getSimpleName(),
							new_product.getName()),
					e);
			throw new PersistenceException(String.format("%s#createNewProduct: failed to create new product:%s",
					this.getClass().getSimpleName(),
					new_product.getName()),
					e);
		}

		return product;
	}

	/**
	 * Reads the product artifact and then, with the cache on, copies the archive from its location
	 * into the cache. Once the copy exists, the Files.exists checks in the other methods find it
	 * and work on the cached archive.
	 */
	@Override
	public ArtifactContent openProduct(ProductArtifact artifact) throws PersistenceException {
		ArtifactContent result = new ProductArtifactContent();
		
		try {
			// The read happens before the copy, so on a first open the bytes come from the archive
			// at the location unless a cached copy already exists.
			result = this.getProductArtifactContent(artifact);
			
			if (this.isFileSystemEnabled()){
				final String productName = artifact.getProduct().getName();
				this.getFileStore().prepareDirectories(this.getFileSystem(),
						this.getBasePath(),
						productName);
				
				//copy the product archive into the cache
				this.getFileStore().copyArchive(artifact.getProduct()
						.getLocation()
						.get()
						.concat(FileSystems
								.getDefault()
								.getSeparator())
						.concat(productName),
						FileSystems.getDefault(),
						this.getFileSystem(),
						this.getBasePath().concat(
								this.getFileSystem().getSeparator().concat(
										productName)));
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#openProduct: error trying to open (obtain) the product from the archive: %s",
							this.getClass().getSimpleName(),
							artifact.getName()),
					e);
			throw new PersistenceException(String.format("%s#openProduct: error trying to open (obtain) the product from the archive: %s",
					this.getClass().getSimpleName(),
					artifact.getName()),
					e);
		}
		
		return result;
	}

	/**
	 * Saves changed metadata to the database and rewrites the metadata of the archive at the
	 * product's location with the current annex list; the product content itself is not changed.
	 */
	@Override
	public ProductMetadata updateProductMetadata(ProductMetadata product) throws PersistenceException {
		
		ProductMetadata newProduct = null;
		PersistableProduct newPersistableProduct =null;
		try {
			if(null == product) {
				this.getLogger().log(Level.WARNING,
						String.format("%s#updateProductMetadata: error - update operation with null input",
								this.getClass().getSimpleName()));
				throw new PersistenceException(String.format("%s#updateProductMetadata: error - update operation with null input",
						this.getClass().getSimpleName()));
			}
			//get existing product
			Optional<PersistableProduct> existingProduct =  this.getProductById(product.getId());
			
			if( !existingProduct.isPresent()) {
				throw new PersistenceException(String.format("%s#updateProductMetadata: cannot update non-existing product: %s",
						this.getClass().getSimpleName(),
						product.getName()));
			}

			newPersistableProduct = existingProduct.get();

			this.updatePersistableProduct(product, newPersistableProduct);
			this.getProductRepository().update(newPersistableProduct);
			this.getNitrite().commit();

			//retrieve the updated product from the repository 
			newProduct =  this.toProductMetadata(this.getProductById(product.getId()).get());
			
			//update the file system with the changes
			List<Annex> annexes = this.getAllAnnexesMetadata(newProduct);
			//an opened copy of the archive is not updated, only a warning is logged
			if (this.isFileSystemEnabled() && 
					java.nio.file.Files.exists(this.getFileSystem().getPath(this.getBasePath(), product.getName()))){
				// For an open product the warning is the only extra step: the cached copy is left
				// as it is, and the archive at the location is still updated next.
				this.getLogger().log(Level.WARNING,
					String.format("%s#updateProductMetadata: updating product metadata when a case is opened is not yet supported: %s",
					this.getClass().getSimpleName(),
					product.getName()));
			}
			//update the archive in its designated location
			this.getFileStore().updateArchiveMetadata(
					newProduct,
					annexes,
					product.getLocation().get(),
					java.nio.file.FileSystems.getDefault());

			this.getLogger().log(Level.INFO,
					String.format("%s#updateProductMetadata: updated product metadata for: %s",
							this.getClass().getSimpleName(),
							product.getName()));
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#updateProductMetadata: error updating product metadata for: %s",
							this.getClass().getSimpleName(),
							null == product ? null : product.getName()),
					e);
			throw new PersistenceException(String.format("%s#updateProductMetadata: error updating product metadata for: %s",
					this.getClass().getSimpleName(),
					null == product ? null : product.getName()),
					e);
		}
		
		return newProduct;
	
	}

	/**
	 * Removes a stored product, its tickets and its annexes, commits, and then deletes its archive
	 * file at the location. A product id not found in the database leaves everything, the file
	 * included, untouched.
	 */
	@Override
	public void deleteProduct(Product product) throws PersistenceException {

		try {
			Optional<PersistableProduct> currentProduct = this.getProductById(product.getId());
			if(currentProduct.isPresent()){
				// The database commit comes before the file deletion, so an error while deleting
				// the file is reported after the product is already gone from the database.
				this.removeDependentData(product.getId());
				this.getProductRepository().remove(currentProduct.get());
				this.getNitrite().commit();
				this.getFileStore().deleteArchive(
						product.getName(),
						product.getLocation().get(), 
						java.nio.file.FileSystems.getDefault());
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#deleteProduct: failed to delete product: %s",
							this.getClass().getSimpleName(),
							product.getName()),
					e);
			throw new PersistenceException(String.format("%s#deleteProduct: failed to delete product: %s",
					this.getClass().getSimpleName(),
					product.getName()),
					e);
		}
	}

	/**
	 * Database-only deletion used by synchroniseProducts. Name and location must match exactly,
	 * including case, unlike the case-insensitive findProduct, and archive files are not touched.
	 */
	public void deleteProductFromPersistence(String name, String location) throws PersistenceException {
		try {

			Optional<PersistableProduct> currentProduct = this.getProductByNameAndLocation(name, location);
			if(currentProduct.isPresent()){
				this.removeDependentData(currentProduct.get().getId());
				this.getProductRepository().remove(currentProduct.get());
				this.getNitrite().commit();
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#deleteProduct: failed to delete product from persistence: %s",
							this.getClass().getSimpleName(),
							name),
					e);
			throw new PersistenceException(String.format("%s#deleteProduct: failed to delete product from persistence: %s",
					this.getClass().getSimpleName(),
					name),
					e);
		}
	}
	
	/**
	 * Returns archive bytes for export: the cached copy as it stands when one exists, and
	 * otherwise an archive built by FileStore from the files at the product's location.
	 */
	@Override
	public Pair<ProductMetadata,byte[]> createProductArchiveForExport(ProductMetadata product) throws PersistenceException{
		
		try {
			//retrieve product archive from file system
			String archivePath = null;
			if (this.isFileSystemEnabled()){
				archivePath = this.getBasePath().concat(this.getFileSystem().getSeparator()).concat(product.getName());
			}

			if (this.isFileSystemEnabled() && 
					java.nio.file.Files.exists(this.getFileSystem().getPath(archivePath))){
				// The cached bytes are returned as they are, including changes not yet exported to
				// the location.
				return Pair.of(product, this.getFileStore().readArchive(
						archivePath,
						this.getFileSystem()));
			} else {
				return Pair.of(product, this.getFileStore().createExportArchive(
						product,
						product.getLocation().get(),
						java.nio.file.FileSystems.getDefault()));
			}
							
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createProductArchiveForExport: error creating product archive for export for product:%s",
							this.getClass().getSimpleName(),
							product.getName()),
					e);
			throw new PersistenceException(String.format("%s#createProductArchiveForExport: error creating product archive for export for product:%s",
					this.getClass().getSimpleName(),
					product.getName()),
					e);
		}
	}

	/**
	 * Overwrites an existing annex's description, MIME type, name, size and type, stamps
	 * lastChangeDate with the current time, and saves. No file is touched.
	 */
	@Override
	public Annex updateAnnex(Annex annex) throws PersistenceException {

		Annex updatedAnnex = null;
		try {
			//first get the existing annex
			Optional<PersistableAnnex> actualAnnex = this.getAnnexById(annex.getId());
			if( !actualAnnex.isPresent()) {
				throw new PersistenceException(String.format("%s#updateAnnex: failed to update non-existing annex:%s",
						this.getClass().getSimpleName(),
						annex.getName()));
			}

			//next update the persistableAnnex
			PersistableAnnex persistableAnnex = actualAnnex.get();
			// The returned object is the same instance that is saved next, so the metadata built
			// from actualAnnex shows the new values without a re-read.
			persistableAnnex = this.updatePersistableAnnex(annex, persistableAnnex);
			this.getAnnexRepository().update(persistableAnnex);
			this.getNitrite().commit();
			//map the updated annex back to metadata
			updatedAnnex = this.toAnnexMetadata(actualAnnex.get(), annex.getProduct());
		}catch(Exception e ) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#updateAnnex: error in update annex:%s",
							this.getClass().getSimpleName(),
							annex.getName()),
					e);
			throw new PersistenceException(String.format("%s#updateAnnex: error in update annex:%s",
					this.getClass().getSimpleName(),
					annex.getName()),
					e);

		}

		return updatedAnnex;
	}

	/**
	 * getById gives null for an unknown id, which becomes an empty Optional.
	 */
	Optional<PersistableAnnex> getAnnexById(Long id) throws PersistenceException{
		Optional<PersistableAnnex> result = Optional.empty();
		try {
			result = Optional.ofNullable(this.getAnnexRepository().getById(NitriteId.createId(id)));
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAnnexById: failed to get annex:%s",
							this.getClass().getSimpleName(),
							id),
					e);
			throw new PersistenceException(
					String.format("%s#getAnnexById: failed to get annex:%s",
							this.getClass().getSimpleName(),
							id),
					e);
		}

		return result;
	}

	/**
	 * Returns the content of each annex linked to the product, with one FileStore read per annex.
	 * Each read uses the cached copy when it exists and the location otherwise. A read failure for
	 * any annex aborts the whole call with PersistenceException.
	 */
	@Override
	public List<AnnexContent> getAllAnnexes(Product product) throws PersistenceException {
		List<AnnexContent> result = new ArrayList<>();
		try {
			Iterator<PersistableAnnex> it =  this.getAnnexRepository().find(eq("product", product.getId())).iterator();
			//create a map for each annex - use annex as key and its bytes as content
			while( it.hasNext() ) {
				PersistableAnnex annexEntry = it.next();
				// Each FileStore call is given a single-element list holding the current annex.
				List<AnnexMetadata> annexes = new ArrayList<>();
				annexes.add(this.toAnnexMetadata(annexEntry,product));
				try {
					Map<Annex,byte[]> filesInfo = null;

					// The cache check is repeated for each annex.
					if (this.isFileSystemEnabled() && 
							java.nio.file.Files.exists(this.getFileSystem().getPath(this.getBasePath(), product.getName()))){

						filesInfo = this.getFileStore().readAnnexesFromCache(
								annexes,
								product,
								this.getBasePath(),
								this.getFileSystem());
					}else {
						filesInfo = this.getFileStore().readAnnexes(
								annexes,
								product,
								product.getLocation().get());
					}

					// Each map entry becomes one AnnexContent carrying the key's id and metadata
					// and the bytes read for it.
					for (Annex annex : filesInfo.keySet()) {
						AnnexContent content = new AnnexContent();
						content.setId(annex.getId());
						content.setContent(filesInfo.get(annex));
						content.setAnnexMetadata(annex);
						result.add(content);
					}
				} catch (Exception e) {
					// Wrapped here as StorageException and then again as PersistenceException by
					// the outer catch.
					throw new StorageException(e);
				}
			}			
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAllAnnexes: error in obtaining annexes for product:%s",
							this.getClass().getSimpleName(),
							product.getName()),
					e);
			throw new PersistenceException(String.format("%s#getAllAnnexes: error in obtaining annexes for product:%s",
					this.getClass().getSimpleName(),
					product.getName()),
					e);
		}
		return result;
	}

	/**
	 * Null metadata is rejected. Otherwise the bytes come from the cached copy of the annex's
	 * product when one exists, and from the product's location when it does not.
	 */
	@Override
	public AnnexContent getAnnexContent(Annex metadata) throws PersistenceException {
		AnnexContent result = null;
		try {
			if( null == metadata) {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#getAnnexContent: error in searching for content for non-existing annex",
								this.getClass().getSimpleName()));
				throw new PersistenceException(String.format("%s#getAnnexContent: error in searching for content for non-existing annex",
						this.getClass().getSimpleName()));
			}

			result = new AnnexContent();
			result.setId(metadata.getId());
			result.setAnnexMetadata(metadata);

			if (this.isFileSystemEnabled() && 
					java.nio.file.Files.exists(this.getFileSystem().getPath(this.getBasePath(), metadata.getProduct().getName()))){
				result.setContent(this.getFileStore().readAnnexFromCache(metadata,this.getBasePath(),this.getFileSystem()));
			}else {
				result.setContent(this.getFileStore().readAnnex(metadata, metadata.getProduct().getLocation().get()));
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAnnexContent: error in searching for content for annex:%s",
							this.getClass().getSimpleName(),
							null == metadata ? null : metadata.getName()),
					e);
			throw new PersistenceException(String.format("%s#getAnnexContent: error in searching for content for annex:%s",
					this.getClass().getSimpleName(),
					null == metadata ? null : metadata.getName()),
					e);
		}
		return result;
	}

	/**
	 * Returns a page of annexes for the filter's product, sorted the same way as
	 * listProductMetadata. On error it logs and returns the annexes collected so far, possibly
	 * none, instead of throwing.
	 */
	@Override
	public Stream<AnnexMetadata> listAnnexMetadata(int offset,
			int size,
			User user,
			AnnexMetadataFilter annexFilter,
			List<QuerySortOrder> sortOrders) {

		List<AnnexMetadata> annexList = new ArrayList<>();
		try {			

			FindOptions orderingOptions = FindOptions.sort("lastChangeDate", SortOrder.Descending);
			if(null != sortOrders && !sortOrders.isEmpty()) {
				orderingOptions = FindOptions.sort(
						sortOrders.get(0).getSorted(), 
						this.toSortOrder(sortOrders.get(0).getDirection()));
			}
			
			ObjectFilter filter = this.buildAnnexFilter(annexFilter);
			// The filter includes the product id, and each entry is mapped with the filter's
			// product.
			this.getAnnexRepository().find(filter, orderingOptions.thenLimit(offset, size)).
			forEach(entry->{
				annexList.add(this.toAnnexMetadata(entry, annexFilter.getProduct()));
			});
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAnnexes: failed to search for annexes",
							this.getClass().getSimpleName()),
					e);
		}

		return annexList.stream();
	}

	/**
	 * Counts annexes for the filter using the same totalCount as countProductMetadata; returns 0
	 * when the count fails.
	 */
	@Override
	public int countAnnexes(int offset, int size, User user, AnnexMetadataFilter annexFilter) {
		int result = 0;
		try {	
			ObjectFilter filter = this.buildAnnexFilter(annexFilter);
			result = this.getAnnexRepository().find(filter, FindOptions.limit(offset, size)).totalCount();
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#countAnnexes: failed to count for annexes",
							this.getClass().getSimpleName()),
					e);
		}
		return result;
	}

	/**
	 * Counts a product's annexes per type, e.g. types [A, A, B] give {A=2, B=1}, and no annexes
	 * give an empty map. Collectors.groupingBy rejects a null key, so an annex without a type
	 * makes the call fail with PersistenceException.
	 */
	@Override
	public Map<String,Integer> countAnnexesGroupedByType(Product product) throws PersistenceException{
		Map<String,Integer> result = new HashMap<>();
		try {
			Map<String, List<PersistableAnnex>> countingMap = this.getAnnexRepository()
					.find(eq("product", product.getId()))
					.toList()
					.stream()
					.collect(
							Collectors.groupingBy(PersistableAnnex::getType));
			if( null != countingMap && !countingMap.isEmpty()) {
				countingMap.keySet().stream().forEach( key ->{
					result.put(key, countingMap.get(key).size());
				});
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#countAnnexesGroupedByType: failed to count annexes by type for product:%s",
							this.getClass().getSimpleName(),
							product.getId()),
					e);
			throw new PersistenceException(String.format("%s#countAnnexesGroupedByType: failed to count annexes by type for product:%s",
					this.getClass().getSimpleName(),
					product.getId()),
					e);
		}
		return result;
	}

	/**
	 * Adds up the stored size of each annex of the product in an int, which wraps past 2147483647.
	 * After a logged error it returns the sum reached so far, or 0.
	 */
	@Override
	public int getTotalAnnexesSize(Product product) {
		int result = 0;
		try {
			Iterator<PersistableAnnex> it = this.getAnnexRepository()
					.find(eq("product", product.getId()))
					.iterator();
			
			while(it.hasNext()) {
				PersistableAnnex annex = it.next();
				result += annex.getSize();
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getTotalAnnexesSize: failed to count annexes for product:%s",
							this.getClass().getSimpleName(),
							product.getId()),
					e);
		}
		return result;
	}

	/**
	 * Number of annexes linked to the product; 0 when the query fails.
	 */
	@Override
	public int getTotalAnnexesNumber(Product product) {
		int result = 0;
		try {
			result = this.getAnnexRepository()
					.find(eq("product", product.getId()))
					.totalCount();
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getTotalAnnexesNumber: failed to obtain the total number of annexes for product:%s",
							this.getClass().getSimpleName(),
							product.getId()),
					e);
		}
		
		return result;
	}

	/**
	 * Stores the annex metadata, commits and re-reads it, and then writes the annex bytes to the
	 * cached copy of the product when one exists, or to the product's location otherwise. The
	 * annex, its product and the content must be non-null.
	 */
	@Override
	public Annex createNewAnnex(Annex annex, AnnexContent annexContent) throws PersistenceException {

		AnnexMetadata metadata = null;
		try {
			//validate input
			if(null == annex ||
					null == annex.getProduct() ||
					null == annexContent) {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#createNewAnnex: failed to create new annex for non-existing product",
								this.getClass().getSimpleName()));
				throw new PersistenceException(String.format("%s#createNewAnnex: failed to create new annex for non-existing product",
						this.getClass().getSimpleName()));
			}
			//first store the metadata in persistence and get the updated annex
			PersistableAnnex persistableAnnex = this.toPersistableAnnex(annex);
			// insert assigns the id that getAnnexById reads back just after the commit.
			this.getAnnexRepository().insert(persistableAnnex);
			this.getNitrite().commit();
			metadata = this.toAnnexMetadata(this.getAnnexById(persistableAnnex.getId()).get(), annex.getProduct());

			if (this.isFileSystemEnabled() && 
					java.nio.file.Files.exists(this.getFileSystem().getPath(this.getBasePath(), metadata.getProduct().getName()))){
				//and store it to file system
				this.getFileStore().writeAnnexToCache(
						metadata,
						annexContent.getContent(),
						this.getBasePath(), 
						this.getFileSystem());
			}else {
				this.getFileStore().writeAnnex(
						metadata,
						annexContent.getContent(),
						annex.getProduct().getLocation().get());
			}

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createNewAnnex: failed to create a new annex for product:%s",
							this.getClass().getSimpleName(),
							annex.getProduct().getId()),
					e);
			throw new PersistenceException(String.format("%s#createNewAnnex: failed to create a new annex for product:%s",
					this.getClass().getSimpleName(),
					annex.getProduct().getId()),
					e);
		}
		return metadata;
	}

	/**
	 * Returns the first annex of the product whose name equals name exactly; empty when none
	 * matches.
	 */
	@Override
	public Optional<Annex> getAnnexMetadata(Product product, String name) throws PersistenceException {

		Optional<Annex> result = Optional.empty();
		try {			
			result = Optional.ofNullable(this.toAnnexMetadata(this.getAnnexRepository()
					.find(and(
							eq("product",product.getId()), 
							eq("name", name)))
					.firstOrDefault(), product));

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAnnexMetadata: failed to search for annex metadata:%s",
							this.getClass().getSimpleName(),
							name),
					e);
			throw new PersistenceException(String.format("%s#getAnnexMetadata: failed to search for annex metadata:%s",
					this.getClass().getSimpleName(),
					name),
					e);
		}
		return result;
	}

	/**
	 * Removes an existing annex from the database, commits, and then deletes its file from the
	 * cached copy or from the location. An unknown annex id raises PersistenceException, which is
	 * logged and wrapped twice.
	 */
	@Override
	public void deleteAnnex(Annex annex) throws PersistenceException {

		try {			

			Optional<PersistableAnnex> currentAnnex = this.getAnnexById(annex.getId());
			if( currentAnnex.isPresent()){
				this.getAnnexRepository().remove(currentAnnex.get());
				this.getNitrite().commit();

				if (this.isFileSystemEnabled() && 
						java.nio.file.Files.exists(this.getFileSystem().getPath(this.getBasePath(), annex.getProduct().getName()))){
					this.getFileStore().deleteAnnexFromCache(annex, this.getBasePath(), this.getFileSystem());
				}else {
					this.getFileStore().deleteAnnex(annex,annex.getProduct().getLocation().get());
				}
			}else {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#deleteAnnex: cannot delete non-existing annex:%s",
								this.getClass().getSimpleName(),
								annex.getName()));
				throw new PersistenceException(String.format("%s#deleteAnnex: cannot delete non-existing annex:%s",
						this.getClass().getSimpleName(),
						annex.getName()));
			}

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#deleteAnnex: failed to delete annex:%s",
							this.getClass().getSimpleName(),
							annex.getName()),
					e);
			throw new PersistenceException(String.format("%s#deleteAnnex: failed to delete annex:%s",
					this.getClass().getSimpleName(),
					annex.getName()),
					e);
		}
	}

	/**
	 * Inserts an annex record from archive metadata without writing any file; createNewProduct
	 * calls it for annexes that are already inside the imported archive. Commits after each annex.
	 */
	void createNewAnnexOnlyInPersistence(SerializableAnnex annex, Product product) throws PersistenceException {


		try {			
			if(null == annex ) {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#createNewAnnexOnlyInPersistence: failed to create new annex from null serializable annex",
								this.getClass().getSimpleName()));
				throw new PersistenceException(String.format("%s#createNewAnnexOnlyInPersistence: failed to create new annex from null serializable annex",
						this.getClass().getSimpleName()));
			}
			PersistableAnnex persistableAnnex = this.fromSerializableAnnex(annex);
			persistableAnnex.setProduct(product.getId());
			this.getAnnexRepository().insert(persistableAnnex);
			this.getNitrite().commit();
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#createNewAnnexOnlyInPersistence: failed to create a new annex for product:%s",
							this.getClass().getSimpleName(),
							product.getName()),
					e);
			throw new PersistenceException(String.format("%s#createNewAnnexOnlyInPersistence: failed to create a new annex for product:%s",
					this.getClass().getSimpleName(),
					product.getName()),
					e);
		}
	}

	/**
	 * Metadata of each annex linked to the product, in repository order; the archive-writing
	 * methods pass this list to FileStore.
	 */
	List<Annex> getAllAnnexesMetadata(Product product) throws PersistenceException {
		List<Annex> result = new ArrayList<>();
		try {
			Iterator<PersistableAnnex> it =  this.getAnnexRepository().find(eq("product", product.getId())).iterator();

			while( it.hasNext() ) {
				PersistableAnnex annexEntry = it.next();
				result.add(this.toAnnexMetadata(annexEntry,product));
			}
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAllAnnexesMetadata: error in obtaining annexes metadata for product:%s",
							this.getClass().getSimpleName(),
							product.getName()),
					e);
			throw new PersistenceException(String.format("%s#getAllAnnexesMetadata: error in obtaining annexes metadata for product:%s",
					this.getClass().getSimpleName(),
					product.getName()),
					e);
		}
		return result;
	}

	/**
	 * Removes each annex whose product field equals productId and commits; annex files are not
	 * touched.
	 */
	void deleteAllAnnexesFromPersistence( Long productId) throws PersistenceException{

		try {
			this.getAnnexRepository().remove(eq("product", productId));
			this.getNitrite().commit();
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#deleteAllAnnexesFromPersistence: error deleting all annexes from persistence for product:%s",
							this.getClass().getSimpleName(),
							productId),
					e);
			throw new PersistenceException(String.format("%s#deleteAllAnnexesFromPersistence: error deleting all annexes from persistence for product:%s",
					this.getClass().getSimpleName(),
					productId),
					e);
		}
	}

	/**
	 * A fixed label and the field values, followed by the identity text from Object.toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WebProductServiceBean [eventBus=");
		builder.append(this.getEventBus());
		builder.append(", configuration=");
		builder.append(this.getConfiguration());
		builder.append(", locale=");
		builder.append(this.getLocale());
		builder.append("]");
		builder.append(super.toString());
		return builder.toString();
	}

	//--------------------------------------- UTILITY METHODS --------------------------------------
	/*
	 * This method retrieves the names of the products that are present in the persistence layer
	 */
	private final List<String> getAllProductNames() throws PersistenceException{

		List<String> result = new ArrayList<>();
		try {

			// Collects the name of each stored product regardless of user or location, keeping
			// duplicates, for getDeltaProductNames.
			this.getProductRepository().find().forEach(product ->{
				result.add(product.getName());
			}); 
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getAllProductNames: error querying for product names",
							this.getClass().getSimpleName()),
					e);
			throw new PersistenceException(String.format("%s#getAllProductNames: error querying for product names",
					this.getClass().getSimpleName()),
					e);
		}

		return result;
	}

	/*
	 * This method finds a PersistableProduct by id in the persistence layer
	 */
	private Optional<PersistableProduct> getProductById(Long id) throws PersistenceException{
		// getById yields null for an unknown id, which is mapped to an empty Optional.
		Optional<PersistableProduct> result = Optional.empty();
		try {
			result = Optional.ofNullable(this.getProductRepository().getById(NitriteId.createId(id)));
		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getProductById: error in searching for product with id:%s",
							this.getClass().getSimpleName(),
							id),
					e);
			throw new PersistenceException(String.format("%s#getProductById: error in searching for product with id:%s",
					this.getClass().getSimpleName(),
					id),
					e);
		}
		return result;
	}

	/**
	 * Exact, case-sensitive match on both fields, unlike the regex match of findProduct; the first
	 * hit is returned when several match.
	 */
	private Optional<PersistableProduct> getProductByNameAndLocation(String name, String location) throws PersistenceException{
		Optional<PersistableProduct> result = Optional.empty();
		try {

			result = Optional.ofNullable(getProductRepository().find(and(
					eq("name",name),
					eq("location",location)
					)).firstOrDefault());

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#getProductByNameAndLocation: error in searching for product with name:%s and location:%s",
							this.getClass().getSimpleName(),
							name,
							location),
					e);
			throw new PersistenceException(String.format("%s#getProductByNameAndLocation: error in searching for product with name:%s and location:%s",
					this.getClass().getSimpleName(),
					name,
					location),
					e);
		}
		return result;
	}

	/**
	 * Tickets are removed without a commit of their own. The commit inside
	 * deleteAllAnnexesFromPersistence applies to the whole database and so also saves the ticket
	 * removal. Callers then remove the product and commit again.
	 */
	private void removeDependentData(Long productId) throws PersistenceException{

		try {

			this.getDropboxTicketRepository().remove(eq("product",productId));
			this.deleteAllAnnexesFromPersistence(productId);

		}catch(Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#removeDependentData: failed to delete dependent data for product: %s",
							this.getClass().getSimpleName(),
							productId),
					e);
			throw new PersistenceException(String.format("%s#removeDependentData: failed to delete dependent data for product: %s",
					this.getClass().getSimpleName(),
					productId),
					e);
		}
	}

	/**
	 * Returns null when either input is null, which lets getDropBoxTicket wrap the result with
	 * Optional.ofNullable.
	 */
	private DropBoxMetadata toDropBoxMetadata(PersistableDropboxTicket ticket, Product product) {
		DropBoxMetadata result = null;
		if( null != ticket && null != product) {

			result = new DropBoxMetadata();
			result.setAnnexType(ticket.getAnnexType());
			result.setCreationDate(ticket.getCreationDate());
			result.setId(ticket.getId());
			result.setTicket(ticket.getTicket());
			result.setProduct(product);
		}

		return result;
	}

	/**
	 * The id and the product link are left unset; the caller sets the product link.
	 */
	private PersistableDropboxTicket toPersistableDropboxTicket(DropBoxMetadata ticket) {
		PersistableDropboxTicket persistableTicket = new PersistableDropboxTicket();
		persistableTicket.setAnnexType(ticket.getAnnexType());
		persistableTicket.setCreationDate(ticket.getCreationDate());
		persistableTicket.setTicket(ticket.getTicket());
		return persistableTicket;
	}

	//-------------------------------------- MAPPERS PERSISTABLE PRODUCT/PRODUCT-METADATA -------------------
	private PersistableProduct toPersistableProduct(Product product) {
		// Copies the product fields for a new record. Id and user are not set here, and of the
		// artifacts only the product binary is carried over.
		PersistableProduct persistableProduct = new PersistableProduct();
		persistableProduct.setAnnexesContainerName(product.getAnnexesContainerName());
		persistableProduct.setApplicationYear(product.getApplicationYear());
		persistableProduct.setArtifactsContainerName(product.getArtifactsContainerName());
		persistableProduct.setMetadataName(product.getMetadataName());
		persistableProduct.setMetaVersion(product.getMetaVersion());
		persistableProduct.setName(product.getName());
		// An absent location is stored as null.
		persistableProduct.setLocation(product.getLocation().isPresent()? product.getLocation().get() : null);
		persistableProduct.setProductYear(product.getProductYear());
		persistableProduct.setRemarks(product.getRemarks());
		persistableProduct.setCreationDate(product.getCreationDate());
		persistableProduct.setLastChangeDate(product.getLastChangeDate());
		persistableProduct.setProductIdentifier(product.getProductIdentifier());
		persistableProduct.setProductOwner(product.getProductOwner());
		persistableProduct.setSubmissionDate(product.getSubmissionDate());
		persistableProduct.setProductStatus(product.getProductStatus());
		persistableProduct.setProductSubtype(product.getProductSubtype());
		persistableProduct.setLastChangeUser(product.getLastChangeUser());

		if(null != product.getProductBinArtifact()) {
			PersistableProductBinArtifact bin = new PersistableProductBinArtifact();
			bin.setMimeType(product.getProductBinArtifact().getMimeType());
			bin.setName(product.getProductBinArtifact().getName());
			bin.setDescription(product.getProductBinArtifact().getDescription());
			bin.setSize(product.getProductBinArtifact().getSize());
			bin.setCreationDate(product.getProductBinArtifact().getCreationDate());
			persistableProduct.getArtifacts().add(bin);
		}

		return persistableProduct;		
	}

	/**
	 * Maps archive metadata to a new record; name and location are left for createNewProduct to
	 * set. Each artifact becomes the persistable subtype that matches its type.
	 */
	private PersistableProduct fromSerializableProduct(SerializableProduct product) {
		
		PersistableProduct persistableProduct = new PersistableProduct();
		persistableProduct.setAnnexesContainerName(product.getAnnexesContainerName());
		persistableProduct.setApplicationYear(product.getApplicationYear());
		persistableProduct.setArtifactsContainerName(product.getArtifactsContainerName());
		persistableProduct.setMetadataName(product.getMetadataName());
		persistableProduct.setMetaVersion(product.getMetaVersion());
		persistableProduct.setProductYear(product.getProductYear());
		persistableProduct.setRemarks(product.getRemarks());
		persistableProduct.setCreationDate(product.getCreationDate());
		persistableProduct.setLastChangeDate(product.getLastChangeDate());
		persistableProduct.setProductIdentifier(product.getProductIdentifier());
		persistableProduct.setProductOwner(product.getProductOwner());
		persistableProduct.setSubmissionDate(product.getSubmissionDate());
		persistableProduct.setProductStatus(product.getProductStatus());
		persistableProduct.setProductSubtype(product.getProductSubtype());
		persistableProduct.setLastChangeUser(product.getLastChangeUser());


		if( null != product.getArtifacts() && !product.getArtifacts().isEmpty()) {
			for(SerializableProductArtifact artifact : product.getArtifacts()) {

				PersistableProductArtifact persistableArtifact = null;
				if(ProductArtifactType.PRODUCT_BIN.equals(artifact.getArtifactType())) {
					persistableArtifact = new PersistableProductBinArtifact();

				}else if(ProductArtifactType.PRODUCT_PDF.equals(artifact.getArtifactType())) {
					persistableArtifact =new PersistableProductPdfArtifact();

				}else if(ProductArtifactType.RECEIPT_PDF.equals(artifact.getArtifactType())) {
					persistableArtifact = new PersistableReceiptArtifact();

				}else if(ProductArtifactType.CALCULATION_PDF.equals(artifact.getArtifactType())) {
					persistableArtifact = new PersistableCalculationArtifact();
				}

				// An artifact type outside the four handled above leaves persistableArtifact null,
				// so this line throws and the import fails.
				persistableArtifact.setCreationDate(artifact.getCreationDate());
				persistableArtifact.setMimeType(artifact.getMimeType());
				persistableArtifact.setName(artifact.getName());
				persistableArtifact.setDescription(artifact.getDescription());
				persistableArtifact.setSize(artifact.getSize());

				persistableProduct.getArtifacts().add(persistableArtifact);
			}
		}

		return persistableProduct;		
	}

	/**
	 * Builds the returned metadata from a stored record, stamped with the current contentVersion,
	 * with the user mapped by UserService and the artifacts sorted into typed lists by
	 * copyArtifacts.
	 */
	private ProductMetadata toProductMetadata(PersistableProduct product) {

		ProductMetadata newProduct = new ProductMetadata(this.contentVersion);
		newProduct.setAnnexesContainerName(product.getAnnexesContainerName());
		newProduct.setApplicationYear(product.getApplicationYear());
		newProduct.setArtifactsContainerName(product.getArtifactsContainerName());
		newProduct.setCreationDate(product.getCreationDate());
		newProduct.setLastChangeDate(product.getLastChangeDate());
		newProduct.setId(product.getId());
		newProduct.setMetadataName(product.getMetadataName());
		newProduct.setMetaVersion(product.getMetaVersion());
		newProduct.setName(product.getName());
		newProduct.setLocation(product.getLocation());
		newProduct.setProductYear(product.getProductYear());
		newProduct.setRemarks(product.getRemarks());
		newProduct.setProductIdentifier(product.getProductIdentifier());
		newProduct.setProductOwner(product.getProductOwner());
		newProduct.setSubmissionDate(product.getSubmissionDate());
		newProduct.setProductStatus(product.getProductStatus());
		newProduct.setProductSubtype(product.getProductSubtype());
		newProduct.setLastChangeUser(product.getLastChangeUser());

		newProduct.setUser(this.getUserService().toUser(product.getUser()));

		this.copyArtifacts(product.getArtifacts(), newProduct);

		return newProduct;
	}

	/**
	 * Artifact types are compared against the enum constant names. A product binary replaces any
	 * earlier one, so with two binaries the one iterated last is kept. An unknown type leaves copy
	 * null, and then the mapping throws.
	 */
	private void copyArtifacts(Set<PersistableProductArtifact> artifacts, ProductMetadata product) {
		if( null != artifacts && !artifacts.isEmpty()) {

			for (PersistableProductArtifact artifact: artifacts) {
				ProductArtifactMetadata copy = null;
				
				if(ProductArtifactType.PRODUCT_PDF.name().equals(artifact.getArtifactType())) {
					copy = new ProductPdfArtifactMetadata(this.contentVersion);
					product.getProductPdfArtifacts().add((ProductPdfArtifactMetadata)copy);

				}else if(ProductArtifactType.RECEIPT_PDF.name().equals(artifact.getArtifactType())) {
					copy = new ReceiptArtifactMetadata(this.contentVersion);
					product.getReceiptArtifacts().add((ReceiptArtifactMetadata)copy);

				}else if(ProductArtifactType.PRODUCT_BIN.name().equals(artifact.getArtifactType())) {
					copy = new ProductBinArtifactMetadata(this.contentVersion);
					product.setProductBinArtifact((ProductBinArtifactMetadata)copy);

				}else if(ProductArtifactType.CALCULATION_PDF.name().equals(artifact.getArtifactType())) {
					copy = new CalculationArtifactMetadata(this.contentVersion);
					product.getCalculationArtifacts().add((CalculationArtifactMetadata)copy);
				}

				copy.setCreationDate(artifact.getCreationDate());
				copy.setMimeType(artifact.getMimeType());
				copy.setName(artifact.getName());
				copy.setDescription(artifact.getDescription());
				copy.setSize(artifact.getSize());
				// Each copy refers back to the product metadata it was added to.
				copy.setProduct(product);
			}
		}
	}

	/**
	 * Overwrites the stored record with the caller's fields. Id, user, creation date and artifacts
	 * stay as they are, except for the product binary's size. When the record has a binary
	 * artifact, source must have one too, or the size lookup throws.
	 */
	private PersistableProduct updatePersistableProduct(Product source, PersistableProduct target) {
		target.setAnnexesContainerName(source.getAnnexesContainerName());
		target.setApplicationYear(source.getApplicationYear());
		target.setArtifactsContainerName(source.getArtifactsContainerName());
		target.setMetadataName(source.getMetadataName());
		target.setMetaVersion(source.getMetaVersion());
		target.setName(source.getName());
		target.setLocation(source.getLocation().isPresent()? source.getLocation().get() : null);
		target.setProductYear(source.getProductYear());
		target.setRemarks(source.getRemarks());
		target.setProductIdentifier(source.getProductIdentifier());
		target.setProductOwner(source.getProductOwner());
		target.setSubmissionDate(source.getSubmissionDate());
		target.setProductStatus(source.getProductStatus());
		target.setProductSubtype(source.getProductSubtype());
		target.setLastChangeUser(source.getLastChangeUser());
		target.setLastChangeDate(source.getLastChangeDate());

		//only the size of the product bin artifact is updated
		for(PersistableProductArtifact artifact : target.getArtifacts()) {
			if(ProductArtifactType.PRODUCT_BIN.name().equals(artifact.getArtifactType())){
				artifact.setSize(source.getProductBinArtifact().getSize());
				// Stops after the first binary artifact found.
				break;
			}
		}
		return target;
	}

	//-------------------------------------- MAPPERS PERSISTABLE PRODUCT-ARTIFACT/PRODUCT-ARTIFACT --------------
	private PersistableProductArtifact toPersistableArtifact(ProductArtifact artifact) {

		// PRODUCT_BIN is not among these cases, so a binary artifact leaves this null and the
		// setters below throw.
		PersistableProductArtifact persistableArtifact = null;
		if(ProductArtifactType.PRODUCT_PDF.equals(artifact.getArtifactType())) {
			persistableArtifact = new PersistableProductPdfArtifact();

		}else if(ProductArtifactType.RECEIPT_PDF.equals(artifact.getArtifactType())) {
			persistableArtifact = new PersistableReceiptArtifact();

		}else if(ProductArtifactType.CALCULATION_PDF.equals(artifact.getArtifactType())) {
			persistableArtifact = new PersistableCalculationArtifact();
		}

		persistableArtifact.setMimeType(artifact.getMimeType());
		persistableArtifact.setName(artifact.getName());
		persistableArtifact.setDescription(artifact.getDescription());
		persistableArtifact.setSize(artifact.getSize());
		persistableArtifact.setCreationDate(artifact.getCreationDate());
		return persistableArtifact;
	}

	//-------------------------------------- FILTER MANIPULATION METHODS ----------------------
	private final Optional<ObjectFilter> buildProductFilter(ProductMetadataFilter productFilter) {

		// Empty when the filter is null or sets no field. A single criterion is returned on its
		// own, and several are joined with and, so all of them must match.
		Optional<ObjectFilter> result = Optional.empty();
		// Case-insensitive "contains" match: a name filter of "tax" matches "MyTax2020". The
		// name is matched literally; the other filter texts are used as regexes, so "." matches any
		// character.
		final String filterPattern = "(?i)^.*%s.*$";
		if(null != productFilter) {

			List<ObjectFilter> filters = new ArrayList<>();

			// The application year is matched exactly rather than by pattern.
			if( null != productFilter.getApplicationYear()) {
				filters.add(
						eq("applicationYear", productFilter.getApplicationYear()));
			}

			if (null != productFilter.getName() && !productFilter.getName().isEmpty()) {
				filters.add(
						regex("name", String.format(filterPattern, NameUtils.escapeForRegex(productFilter.getName()))));
			}
			if (null != productFilter.getMetaVersion() && !productFilter.getMetaVersion().isEmpty()) {
				filters.add(
						regex("metaVersion", String.format(filterPattern, productFilter.getMetaVersion())));
			}
			// The year text is parsed with Integer.valueOf. Non-numeric text throws
			// NumberFormatException, which listProductMetadata and countProductMetadata pass on to
			// their caller.
			if (null != productFilter.getProductYear() && !productFilter.getProductYear().isEmpty()) {
				filters.add(
						eq("productYear", Integer.valueOf(productFilter.getProductYear())));
			}
			
			if (null != productFilter.getProductIdentifier() && !productFilter.getProductIdentifier().isEmpty()) {
				filters.add(
						regex("productIdentifier", String.format(filterPattern, productFilter.getProductIdentifier())));
			}
			if (null != productFilter.getProductOwner() && !productFilter.getProductOwner().isEmpty()) {
				filters.add(
						regex("productOwner",String.format(filterPattern, productFilter.getProductOwner())));
			}
			if (null != productFilter.getProductStatus() && !productFilter.getProductStatus().isEmpty()) {
				filters.add(
						regex("productStatus",String.format(filterPattern, productFilter.getProductStatus())));
			}
			if (null != productFilter.getProductSubtype() && !productFilter.getProductSubtype().isEmpty()) {
				filters.add(
						regex("productSubtype",String.format(filterPattern, productFilter.getProductSubtype())));
			}
			

			if(filters.size() > 1) {
				result = Optional.of(and(filters.toArray(new ObjectFilter[0])));
			}else if( filters.size() == 1) {
				result = Optional.of(filters.get(0));
			}

		}

		return result;
	}

	/**
	 * Builds the annex filter. When a filter is given, the product id is required, and a non-empty
	 * name or type adds a case-insensitive contains match, e.g. name "inv" matches "Invoice2020".
	 * Name and type are used as regexes without escaping. A null filter yields null.
	 */
	private final ObjectFilter buildAnnexFilter(AnnexMetadataFilter annexFilter) {

		ObjectFilter result = null;
		final String filterPattern = "(?i)^.*%s.*$";
		if(null != annexFilter) {

			List<ObjectFilter> filters = new ArrayList<>();
			filters.add(eq("product", annexFilter.getProductId()));

			if (null != annexFilter.getName() && !annexFilter.getName().isEmpty()) {
				filters.add(
						regex("name", String.format(filterPattern, annexFilter.getName())));
			}
			if (null != annexFilter.getType() && !annexFilter.getType().isEmpty()) {
				filters.add(
						regex("type", String.format(filterPattern, annexFilter.getType())));
			}

			// filters holds at least the product criterion here, so one of these two branches is
			// taken.
			if(filters.size() > 1) {
				result = and(filters.toArray(new ObjectFilter[0]));
			}else if( filters.size() == 1) {
				result = filters.get(0);
			}
		}

		return result;

	}

	/**
	 * Any direction other than DESCENDING sorts ascending; a null direction throws
	 * NullPointerException.
	 */
	private final SortOrder toSortOrder(SortDirection direction) {
		SortOrder result=SortOrder.Ascending;
		if (direction.equals(SortDirection.DESCENDING)) {
			result = SortOrder.Descending;
		}
		return result;
	}

	//---------------------------------- ANNEX MANIPULATION METHODS --------------------------
	private PersistableAnnex updatePersistableAnnex(Annex source, PersistableAnnex target) {
		// lastChangeDate is set to the current time rather than copied; creation date, source and
		// product link keep their stored values.
		target.setDescription(source.getDescription());
		target.setLastChangeDate(OffsetDateTime.now());
		target.setMimeType(source.getMimeType());
		target.setName(source.getName());
		target.setSize(source.getSize());
		target.setType(source.getType());
		return target;
	}

	/**
	 * Requires metadata.getProduct() to be non-null; the product link is stored as that product's
	 * id.
	 */
	private PersistableAnnex toPersistableAnnex(Annex metadata) {
		PersistableAnnex result = new PersistableAnnex();


		result.setCreationDate(metadata.getCreationDate());
		result.setDescription(metadata.getDescription());
		result.setLastChangeDate(metadata.getLastChangeDate());
		result.setMimeType(metadata.getMimeType());
		result.setName(metadata.getName());
		result.setSize(metadata.getSize());
		result.setType(metadata.getType());
		result.setSource(metadata.getSource());
		result.setProduct(metadata.getProduct().getId());
		return result;
	}

	/**
	 * Returns null if either argument is null, which getAnnexMetadata turns into an empty
	 * Optional.
	 */
	private AnnexMetadata toAnnexMetadata(PersistableAnnex persistable, Product product) {
		AnnexMetadata result = null;

		if(null != persistable && null != product) {
			result = new AnnexMetadata(this.contentVersion);

			result.setId(persistable.getId());
			result.setCreationDate(persistable.getCreationDate());
			result.setLastChangeDate(persistable.getLastChangeDate());
			result.setDescription(persistable.getDescription());
			result.setMimeType(persistable.getMimeType());
			result.setName(persistable.getName());
			result.setSize(persistable.getSize());
			result.setSource(persistable.getSource());
			result.setType(persistable.getType());
			result.setProduct(product);
		}

		return result;
	}

	/**
	 * Leaves the product link unset; createNewAnnexOnlyInPersistence sets it before the insert.
	 */
	private PersistableAnnex fromSerializableAnnex(SerializableAnnex annex) {
		PersistableAnnex result = new PersistableAnnex();
	
		result.setCreationDate(annex.getCreationDate());
		result.setDescription(annex.getDescription());
		result.setLastChangeDate(annex.getLastChangeDate());
		result.setMimeType(annex.getMimeType());
		result.setName(annex.getName());
		result.setSize(annex.getSize());
		result.setSource(annex.getSource());
		result.setType(annex.getType());

		return result;
	}
	
	// ------------------------------GETTERS/SETTERS------------------------------

	private SerializableEventBus getEventBus() {
		return this.eventBus;
	}

	private Configuration getConfiguration() {
		return this.configuration;
	}

	private Locale getLocale() {
		return locale;
	}
	
	/**
	 * Casts the provider's database on each call, so the provider must hold a Nitrite instance.
	 */
	private Nitrite getNitrite() {
		return (Nitrite) this.provider.getDatabase();
	}

	private final UserService getUserService() {
		return userService;
	}

	private final ObjectRepository<PersistableProduct> getProductRepository() {
		return this.productRepository;
	}

	private final ObjectRepository<PersistableDropboxTicket> getDropboxTicketRepository() {
		return this.dropboxTicketRepository;
	}
	
	private final ObjectRepository<PersistableAnnex> getAnnexRepository(){
		return this.annexRepository;
	}

	
	private final FileStore getFileStore() {
		return this.fileStore;
	}

	private final ExecutorService getExecutor() {
		return this.executor;
	}
	
	private final String getBasePath(){
		return this.basePath;
	}

	private FileSystem getFileSystem() {
		return this.fileSystem;
	}
	
}
