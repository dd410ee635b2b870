/*
 * Runs one pass over the services from start to end. It initialises a Nitrite persistence provider
 * from properties and builds a WebtopApplication on it with a single-thread executor and the
 * default file system. It then creates a user, a product with content, an annex and a PDF
 * artifact, lists the user's products, and finally reads, exports, saves and drops the cached
 * product. Each step uses what the step before returned: the created user owns the product, and
 * the created product owns the annex, so the calls must keep this order. The try/finally releases
 * the executor and the provider even when a step throws.
 */
package com.calbetra.example;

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
import com.calbetra.services.data.ProductPdfArtifactMetadata;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserMetadata;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Example of a caller: opens the database, builds the application and uses its services on a
 * product. Usage: WebtopExample [folder]; without a folder, a new temporary folder is used.
 *
 */
public final class WebtopExample {

	private WebtopExample() {
	}

	/**
	 * Runs the example.
	 * 
	 * @param args The folder of the database, the archives and the cache (optional).
	 * @throws Exception When a step fails.
	 */
	public static void main(String[] args) throws Exception {
		// With an argument, createDirectories accepts a folder that already exists, so a rerun
		// reuses the same database file and products folder; without one, a fresh temporary folder
		// is made.
		Path folder = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("webtop");
		Properties properties = new Properties();
		properties.setProperty("user", "webtop");
		properties.setProperty("password", Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
		// The database file goes inside the chosen folder, next to the cache and products folders
		// used further down.
		properties.setProperty("filePath", folder.resolve("webtop.db").toString());
		NitritePersistenceProvider provider = new NitritePersistenceProvider();
		// The provider is initialised from these properties before the application is built on it,
		// and it is destroyed in the finally block.
		provider.init(properties);
		// Its worker thread is not a daemon, so the shutdown in the finally block is what lets the
		// JVM exit after main returns.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			WebtopApplication application = new WebtopApplication(provider, Locale.ENGLISH,
					new ApplicationConfiguration(), executor, FileSystems.getDefault());
			// Replaces the base path the Application constructor read from the configuration, so
			// the cache sits under the chosen folder; the deleteArchiveStructure call at the end
			// builds its path from this same folder.
			application.setBasePath(folder.resolve("cache").toString());
			ServiceContainer services = application.getServiceContainer();

			UserMetadata newUser = new UserMetadata();
			newUser.setUserName("jane");
			newUser.setFirstName("Jane");
			newUser.setLastName("Doe");
			// The products folder is created up front and stored in the user's preferences; the
			// new product takes its location from there.
			newUser.getUserPreferences().setProductStorageLocation(
					Files.createDirectories(folder.resolve("products")).toString());
			// The returned user is used from here on, not newUser, because it carries the printed
			// id and is the owner the product refers to.
			User user = application.getUserService().createUser(newUser);
			System.out.printf("user: %s (id %d), products in %s%n", user.getUserName(), user.getId(),
					user.getUserPreferences().getProductStorageLocation());

			byte[] content = "the content of the product".getBytes(StandardCharsets.UTF_8);
			ProductMetadata newProduct = new ProductMetadata(application.getSessionTimeout());
			newProduct.setName("Case2026.zip");
			newProduct.setLocation(user.getUserPreferences().getProductStorageLocation());
			newProduct.setUser(user);
			// Element 0 is the only entry of the supported list, and it becomes the meta version
			// written into the product's metadata.
			newProduct.setMetaVersion(MetaVersions.getSupportedVersions().get(0));
			newProduct.setProductYear(2026);
			newProduct.setCreationDate(OffsetDateTime.now());
			newProduct.setLastChangeDate(OffsetDateTime.now());
			ProductBinArtifactMetadata bin = new ProductBinArtifactMetadata(application.getSessionTimeout());
			bin.setName("case.bin");
			// The size is the byte count of the UTF-8 content: "the content of the product" gives
			// 26.
			bin.setSize((long) content.length);
			newProduct.setProductBinArtifact(bin);
			ProductArtifactContent productContent = new ProductArtifactContent();
			productContent.setContent(content);
			// Product and content are created in one call; the returned product, with its id and
			// location, is what the annex and the later lookup refer to.
			ProductMetadata product = services.createProductWithContent(newProduct, productContent);
			System.out.printf("product: %s (id %d) at %s%n", product.getName(), product.getId(),
					product.getLocation().get());

			byte[] annexBytes = "a scanned receipt".getBytes(StandardCharsets.UTF_8);
			AnnexMetadata newAnnex = new AnnexMetadata(application.getSessionTimeout());
			newAnnex.setName("receipt.txt");
			newAnnex.setType("RECEIPT");
			newAnnex.setMimeType("text/plain");
			// "a scanned receipt" is 17 bytes in UTF-8, and that count becomes the annex size.
			newAnnex.setSize((long) annexBytes.length);
			newAnnex.setCreationDate(OffsetDateTime.now());
			newAnnex.setLastChangeDate(OffsetDateTime.now());
			newAnnex.setProduct(product);
			AnnexContent annexContent = new AnnexContent();
			annexContent.setContent(annexBytes);
			Annex annex = services.createNewAnnex(newAnnex, annexContent);
			// The content is read straight back through the service, which shows that the stored
			// annex bytes round-trip.
			System.out.printf("annex: %s (id %d), content: %s%n", annex.getName(), annex.getId(),
					new String(services.getAnnexContent(annex).getContent(), StandardCharsets.UTF_8));

			ProductPdfArtifactMetadata pdf = new ProductPdfArtifactMetadata(application.getSessionTimeout());
			pdf.setName("summary.pdf");
			pdf.setMimeType("application/pdf");
			pdf.setProduct(product);
			ProductArtifactContent pdfContent = new ProductArtifactContent();
			pdfContent.setContent("%PDF-1.4 summary".getBytes(StandardCharsets.UTF_8));
			// The return value is ignored; the listing below prints the names of the product's PDF
			// artifacts.
			services.createNewProductArtifact(pdf, pdfContent);

			services.listProductMetadata(0, 10, user, null, null).forEach(listed -> System.out.printf(
					"listed: %s, %d annex(es), PDF artifacts %s%n", listed.getName(), services.getTotalAnnexesNumber(listed),
					listed.getProductPdfArtifacts().stream().map(ProductPdfArtifactMetadata::getName).toList()));

			// The product stays open (cached) since its creation: the annex and the artifact went to
			// the cached copy. Read it back, export it, save it to its location and close it.
			ProductMetadata stored = (ProductMetadata) services.findProduct(user, product.getName(),
					product.getLocation().get()).get();
			// Reads through the product found again, not the one returned at creation, and the
			// bytes read are reused as the content when saving.
			byte[] read = services.getProductArtifactContent(stored.getProductBinArtifact()).getContent();
			System.out.printf("content read back: %s%n", new String(read, StandardCharsets.UTF_8));
			// The right side of the returned pair holds the export archive bytes; only their
			// length is printed.
			System.out.printf("export archive: %d bytes%n", services.createProductArchiveForExport(stored).getRight().length);
			services.updateProduct(stored, read, true);
			// The path is cache/productName, the basePath/name layout of cached copies.
			services.deleteArchiveStructure(folder.resolve("cache").resolve(stored.getName()).toString());
			// Files.size on location/name shows that the archive now exists at the product's
			// location.
			System.out.printf("saved to %s: %d bytes%n", stored.getLocation().get(),
					Files.size(Path.of(stored.getLocation().get(), stored.getName())));
		} finally {
			// Runs even when a step throws: shutdown accepts no new tasks but lets queued ones
			// finish, and then the provider is destroyed.
			executor.shutdown();
			provider.destroy();
		}
	}
}
