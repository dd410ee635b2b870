/*
 * Every change takes one path: readEntries loads the whole zip into an ordered map of entry name
 * to bytes, the change puts or removes keys, and write zips the map again and replaces the file.
 * Archives are therefore rewritten whole and held fully in memory. The metadata entry is either
 * rebuilt from a ProductMetadata by toSerializable or, for annex changes, patched from the JSON
 * already stored. Public methods come in pairs that differ only in folder, file system and
 * atomicity: the product's location is written atomically, the cached copy in place.
 */
package com.calbetra.services;

import com.calbetra.services.data.Annex;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.Product;
import com.calbetra.services.data.ProductArtifact;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.SerializableAnnex;
import com.calbetra.services.data.SerializableProduct;
import com.calbetra.services.data.SerializableProductArtifact;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads and writes the archives of products. An archive is a zip file named as its product, at
 * {@code location/name}; its cached copy stands at {@code basePath/name} in the cache file system.
 * It holds the metadata entry (the product as a {@link SerializableProduct}, with its artifacts
 * and annexes), the artifacts under the artifacts container and the annexes under the annexes
 * container. The product's content is its PRODUCT_BIN artifact.
 *
 */
public class FileStore {

	/**
	 * Zip entry names use forward slashes on every platform, so entry keys are built with this and
	 * not with the file system's separator.
	 */
	private static final String ENTRY_SEPARATOR = "/";

	/**
	 * Supplies the default metadata entry name, container names and publish product name wherever
	 * a product leaves them null.
	 */
	private final FileStoreSettings settings;

	/**
	 * JavaTimeModule handles the OffsetDateTime fields; dates are written as ISO-8601 text, not
	 * numeric timestamps, and unknown JSON properties are ignored on reading, so a metadata entry
	 * with extra fields still parses.
	 */
	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/**
	 * Creates a file store.
	 * 
	 * @param settings
	 *            The settings of the archives.
	 */
	public FileStore(FileStoreSettings settings) {
		this.settings = settings;
	}

	// ------------------------------------ WHOLE ARCHIVES ------------------------------------

	/**
	 * Writes a new archive for a product at {@code location/name}: its metadata entry and its
	 * content as the bin artifact.
	 * 
	 * @param product The product, with its bin artifact.
	 * @param content The content of the product.
	 * @param location The folder of the archive.
	 * @param fileSystem The file system of the folder.
	 * @throws IOException When the archive cannot be written.
	 */
	public void createArchive(ProductMetadata product, byte[] content, String location, FileSystem fileSystem)
			throws IOException {
		// A LinkedHashMap keeps insertion order, so the zip gets the metadata entry first and the
		// content second; the JSON lists no annexes because a new archive has none.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put(metadataName(product), toJson(product, List.of()));
		entries.put(binEntry(product), content);
		// Creates the folder and any missing parents, and a folder that already exists is
		// accepted.
		Files.createDirectories(fileSystem.getPath(location));
		// The write is atomic, so an existing file with the same name is replaced whole.
		write(fileSystem.getPath(location, product.getName()), entries, true);
	}

	/**
	 * Replaces the content of a product in its archive and writes the metadata entry anew.
	 * 
	 * @param product The product.
	 * @param content The new content.
	 * @param annexes The annexes of the product.
	 * @param location The folder of the archive.
	 * @param fileSystem The file system of the folder.
	 * @param atomic Whether the archive is replaced by an atomic move, as at the product's location.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void updateArchive(ProductMetadata product, byte[] content, List<Annex> annexes, String location,
			FileSystem fileSystem, boolean atomic) throws IOException {
		Path archive = fileSystem.getPath(location, product.getName());
		// Every other entry, such as other artifacts and the annexes, is carried over; put on an
		// existing key keeps that key's position, so the entry order in the zip stays the same.
		Map<String, byte[]> entries = readEntries(archive);
		entries.put(binEntry(product), content);
		// The annex list in the new metadata is exactly the list passed in, not what the archive
		// held before.
		entries.put(metadataName(product), toJson(product, annexes));
		write(archive, entries, atomic);
	}

	/**
	 * Writes the metadata entry of a product's archive anew.
	 * 
	 * @param product The product.
	 * @param annexes The annexes of the product.
	 * @param location The folder of the archive.
	 * @param fileSystem The file system of the folder.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void updateArchiveMetadata(ProductMetadata product, List<Annex> annexes, String location,
			FileSystem fileSystem) throws IOException {
		Path archive = fileSystem.getPath(location, product.getName());
		Map<String, byte[]> entries = readEntries(archive);
		entries.put(metadataName(product), toJson(product, annexes));
		// Always atomic, whereas updateArchive lets the caller choose.
		write(archive, entries, true);
	}

	/**
	 * Reads the product of an archive from the first entry that matches the entry pattern and not
	 * the signature pattern.
	 * 
	 * @param path The path of the archive.
	 * @param entryPattern The pattern of the metadata entry, with its syntax ("regex:...").
	 * @param signaturePattern The pattern of the signature entries, with its syntax.
	 * @param fileSystem The file system of the archive.
	 * @return The product, or null when the archive holds no metadata entry.
	 * @throws IOException When the archive cannot be read.
	 */
	public SerializableProduct readSerializableProduct(String path, String entryPattern, String signaturePattern,
			FileSystem fileSystem) throws IOException {
		// getPathMatcher takes the syntax prefix with the pattern, e.g. "glob:*.json" or
		// "regex:.*[.]json"; an unknown syntax makes it throw UnsupportedOperationException.
		PathMatcher entryMatcher = fileSystem.getPathMatcher(entryPattern);
		PathMatcher signatureMatcher = fileSystem.getPathMatcher(signaturePattern);
		for (Map.Entry<String, byte[]> entry : readEntries(fileSystem.getPath(path)).entrySet()) {
			// Entry names become paths of the given file system before matching, so a name like
			// artifacts/case.bin has two elements, and a glob * stops at a name separator.
			Path name = fileSystem.getPath(entry.getKey());
			if (entryMatcher.matches(name) && !signatureMatcher.matches(name)) {
				// Entries are checked in archive order and the first match wins, so later matching
				// entries are never parsed.
				return mapper.readValue(entry.getValue(), SerializableProduct.class);
			}
		}
		// An archive without a matching entry, an empty one included, gives null rather than an
		// exception.
		return null;
	}

	/**
	 * Makes a publish archive in memory: the content under the publish product name, beside the
	 * metadata entry.
	 * 
	 * @param product The product.
	 * @param productContent The content to publish.
	 * @return The product and the archive bytes.
	 * @throws IOException When the archive cannot be made.
	 */
	public Pair<ProductMetadata, byte[]> createPublishArchive(ProductMetadata product, ArtifactContent productContent)
			throws IOException {
		// Built in memory only: nothing is written to disk, and the product is returned unchanged
		// beside the bytes.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put(metadataName(product), toJson(product, List.of()));
		// With the ArchiveService defaults this entry is product.bin, next to metadata.json.
		entries.put(settings.getPublishProductName(), productContent.getContent());
		return Pair.of(product, toZip(entries));
	}

	/**
	 * Reads the product out of a publish archive: the first entry that matches the product pattern
	 * and not the signature pattern.
	 * 
	 * @param source The bytes of the archive.
	 * @param productPattern The regular expression of the product entry.
	 * @param signaturePattern The regular expression of the signature entries.
	 * @return The bytes of the product.
	 * @throws IOException When the source is no archive or holds no product.
	 */
	public byte[] extractProduct(byte[] source, String productPattern, String signaturePattern) throws IOException {
		for (Map.Entry<String, byte[]> entry : readEntries(new ByteArrayInputStream(source)).entrySet()) {
			// Pattern.matches needs the whole name to match, so "product[.]bin" matches
			// product.bin but not dir/product.bin.
			if (Pattern.matches(productPattern, entry.getKey()) && !Pattern.matches(signaturePattern, entry.getKey())) {
				return entry.getValue();
			}
		}
		// Also reached when the source holds no zip entries at all, such as an empty byte array.
		throw new IOException(String.format("%s#extractProduct: the source holds no product entry",
				getClass().getSimpleName()));
	}

	/**
	 * Makes the archive of a product for export from its archive: the metadata entry is written
	 * anew from the product, with the annexes that the archive holds.
	 * 
	 * @param product The product.
	 * @param location The folder of the archive.
	 * @param fileSystem The file system of the folder.
	 * @return The bytes of the export archive.
	 * @throws IOException When the archive cannot be read.
	 */
	public byte[] createExportArchive(ProductMetadata product, String location, FileSystem fileSystem)
			throws IOException {
		// The archive on disk is only read here; the changes go into the returned bytes.
		Map<String, byte[]> entries = readEntries(fileSystem.getPath(location, product.getName()));
		// A missing metadata entry fails here with the IOException from entry.
		SerializableProduct stored = mapper.readValue(entry(entries, metadataName(product)), SerializableProduct.class);
		SerializableProduct exported = toSerializable(product, List.of());
		// Product fields and artifacts come from the product passed in, but the annex list is the
		// one stored in the archive.
		exported.getAnnexes().addAll(stored.getAnnexes());
		// Replaces the metadata entry in place, so its position and all other entries stay as they
		// were.
		entries.put(metadataName(product), mapper.writeValueAsBytes(exported));
		return toZip(entries);
	}

	/**
	 * Reads the bytes of an archive.
	 * 
	 * @param path The path of the archive.
	 * @param fileSystem The file system of the archive.
	 * @return The bytes.
	 * @throws IOException When the archive cannot be read.
	 */
	public byte[] readArchive(String path, FileSystem fileSystem) throws IOException {
		return Files.readAllBytes(fileSystem.getPath(path));
	}

	/**
	 * Writes the bytes of an archive.
	 * 
	 * @param path The path of the archive.
	 * @param archive The bytes.
	 * @param fileSystem The file system of the archive.
	 * @throws IOException When the archive cannot be written.
	 */
	public void writeArchive(String path, byte[] archive, FileSystem fileSystem) throws IOException {
		// Not atomic: Files.write creates the file, or truncates an existing one and writes over
		// it.
		Files.write(fileSystem.getPath(path), archive);
	}

	/**
	 * Copies an archive, also from one file system to another, replacing the target.
	 * 
	 * @param sourcePath The path of the archive.
	 * @param sourceFileSystem The file system of the archive.
	 * @param targetFileSystem The file system of the copy.
	 * @param targetPath The path of the copy.
	 * @throws IOException When the archive cannot be copied.
	 */
	public void copyArchive(String sourcePath, FileSystem sourceFileSystem, FileSystem targetFileSystem,
			String targetPath) throws IOException {
		// Files.copy works between different providers, e.g. from the default file system into the
		// cache file system; without REPLACE_EXISTING, an existing target would make it throw.
		Files.copy(sourceFileSystem.getPath(sourcePath), targetFileSystem.getPath(targetPath),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Creates the folders that the cached copy of a product goes in.
	 * 
	 * @param fileSystem The cache file system.
	 * @param basePath The base path of the cache.
	 * @param productName The product name.
	 * @throws IOException When the folders cannot be created.
	 */
	public void prepareDirectories(FileSystem fileSystem, String basePath, String productName) throws IOException {
		// Only the parent of basePath/productName is created: basePath /cache and name a.zip
		// create /cache, and the archive itself is written later.
		Files.createDirectories(fileSystem.getPath(basePath, productName).getParent());
	}

	/**
	 * Renames an archive in its folder.
	 * 
	 * @param archiveName The file name.
	 * @param newArchiveName The new file name.
	 * @param location The folder of the archive.
	 * @param fileSystem The file system of the folder.
	 * @throws IOException When the archive cannot be renamed.
	 */
	public void renameArchive(String archiveName, String newArchiveName, String location, FileSystem fileSystem)
			throws IOException {
		// No copy options are given, so an existing file under the new name makes Files.move throw
		// FileAlreadyExistsException.
		Files.move(fileSystem.getPath(location, archiveName), fileSystem.getPath(location, newArchiveName));
	}

	/**
	 * Deletes an archive, if it exists.
	 * 
	 * @param archiveName The file name.
	 * @param location The folder of the archive.
	 * @param fileSystem The file system of the folder.
	 * @throws IOException When the archive cannot be deleted.
	 */
	public void deleteArchive(String archiveName, String location, FileSystem fileSystem) throws IOException {
		// A missing archive is not an error: deleteIfExists returns false and nothing else
		// happens.
		Files.deleteIfExists(fileSystem.getPath(location, archiveName));
	}

	/**
	 * Deletes the cached copy of an archive, if it exists.
	 * 
	 * @param archiveLocation The path of the cached copy.
	 * @param fileSystem The cache file system.
	 * @throws IOException When the copy cannot be deleted.
	 */
	public void deleteArchiveStructure(String archiveLocation, FileSystem fileSystem) throws IOException {
		Files.deleteIfExists(fileSystem.getPath(archiveLocation));
	}

	/**
	 * Splits the path of an archive.
	 * 
	 * @param archivePath The path of the archive.
	 * @param fileSystem The file system of the archive.
	 * @return The file name (key) and the folder (value).
	 */
	public Pair<String, String> splitArchivePath(String archivePath, FileSystem fileSystem) {
		Path path = fileSystem.getPath(archivePath);
		// For example, /data/products/a.zip gives (a.zip, /data/products); a path without a folder
		// part has a null parent, and the call throws NullPointerException.
		return Pair.of(path.getFileName().toString(), path.getParent().toString());
	}

	/**
	 * Lists the archive file names of a folder of the default file system.
	 * 
	 * @param location The folder.
	 * @param pattern The regular expression that the file names match.
	 * @return The sorted file names.
	 * @throws IOException When the folder cannot be read.
	 */
	public List<String> listArchiveNames(String location, String pattern) throws IOException {
		// Always the default file system, whatever file system other calls use; Files.list does
		// not recurse, and the try closes the directory stream.
		try (Stream<Path> files = Files.list(FileSystems.getDefault().getPath(location))) {
			// Subfolders are skipped, names must match the whole regex, and sorting uses String
			// natural order, so a10.zip comes before a9.zip.
			return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString())
					.filter(name -> Pattern.matches(pattern, name)).sorted().collect(Collectors.toList());
		}
	}

	// ------------------------------------ ARTIFACTS ------------------------------------

	/**
	 * Adds an artifact to the archive at its location and writes the metadata entry anew.
	 * 
	 * @param product The product, with the new artifact.
	 * @param artifactName The name of the artifact.
	 * @param content The content of the artifact.
	 * @param annexes The annexes of the product.
	 * @param archivePath The path of the archive.
	 * @param fileSystem The file system of the archive.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void addArtifactToArchive(ProductMetadata product, String artifactName, byte[] content,
			List<Annex> annexes, String archivePath, FileSystem fileSystem) throws IOException {
		// Atomic, as for every write to the archive at the product's location.
		addArtifact(product, artifactName, content, annexes, fileSystem.getPath(archivePath), true);
	}

	/**
	 * Adds an artifact to the cached copy of an archive and writes the metadata entry anew.
	 * 
	 * @param product The product, with the new artifact.
	 * @param artifactName The name of the artifact.
	 * @param content The content of the artifact.
	 * @param annexes The annexes of the product.
	 * @param archivePath The path of the cached copy.
	 * @param fileSystem The cache file system.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void addArtifactToCachedArchive(ProductMetadata product, String artifactName, byte[] content,
			List<Annex> annexes, String archivePath, FileSystem fileSystem) throws IOException {
		// Written in place, not atomically, as for every write to the cached copy.
		addArtifact(product, artifactName, content, annexes, fileSystem.getPath(archivePath), false);
	}

	/**
	 * Reads an artifact from an archive.
	 * 
	 * @param archivePath The path of the archive.
	 * @param containerName The artifacts container, or null for the default.
	 * @param artifactName The name of the artifact.
	 * @param fileSystem The file system of the archive.
	 * @return The content of the artifact.
	 * @throws IOException When the archive or the artifact cannot be read.
	 */
	public byte[] readArtifact(String archivePath, String containerName, String artifactName, FileSystem fileSystem)
			throws IOException {
		// The whole archive is read into memory to get one entry; a null container falls back to
		// the settings' artifacts container.
		return entry(readEntries(fileSystem.getPath(archivePath)),
				artifactEntry(containerName, artifactName));
	}

	/**
	 * Reads an artifact from the cached copy of an archive.
	 * 
	 * @param archivePath The path of the cached copy.
	 * @param containerName The artifacts container, or null for the default.
	 * @param artifactName The name of the artifact.
	 * @param fileSystem The cache file system.
	 * @return The content of the artifact.
	 * @throws IOException When the archive or the artifact cannot be read.
	 */
	public byte[] readArtifactFromCache(String archivePath, String containerName, String artifactName,
			FileSystem fileSystem) throws IOException {
		// Runs the same code as readArtifact; only the file system passed in makes it read from
		// the cache.
		return readArtifact(archivePath, containerName, artifactName, fileSystem);
	}

	// ------------------------------------ ANNEXES ------------------------------------

	/**
	 * Reads annexes from the archive at the product's location.
	 * 
	 * @param annexes The annexes.
	 * @param product The product.
	 * @param location The folder of the archive.
	 * @return The content of each annex.
	 * @throws IOException When the archive or an annex cannot be read.
	 */
	public Map<Annex, byte[]> readAnnexes(List<? extends Annex> annexes, Product product, String location)
			throws IOException {
		// Always the default file system, with the archive at location/productName.
		return readAnnexes(annexes, product, location, FileSystems.getDefault());
	}

	/**
	 * Reads annexes from the cached copy of the archive.
	 * 
	 * @param annexes The annexes.
	 * @param product The product.
	 * @param basePath The base path of the cache.
	 * @param fileSystem The cache file system.
	 * @return The content of each annex.
	 * @throws IOException When the archive or an annex cannot be read.
	 */
	public Map<Annex, byte[]> readAnnexesFromCache(List<? extends Annex> annexes, Product product, String basePath,
			FileSystem fileSystem) throws IOException {
		return readAnnexes(annexes, product, basePath, fileSystem);
	}

	/**
	 * Reads an annex from the archive at the product's location.
	 * 
	 * @param annex The annex.
	 * @param location The folder of the archive.
	 * @return The content of the annex.
	 * @throws IOException When the archive or the annex cannot be read.
	 */
	public byte[] readAnnex(Annex annex, String location) throws IOException {
		// The map is keyed by the annex object passed in, so looking up that same object returns
		// its content; a missing entry has already failed inside readAnnexes.
		return readAnnexes(List.of(annex), annex.getProduct(), location).get(annex);
	}

	/**
	 * Reads an annex from the cached copy of the archive.
	 * 
	 * @param annex The annex.
	 * @param basePath The base path of the cache.
	 * @param fileSystem The cache file system.
	 * @return The content of the annex.
	 * @throws IOException When the archive or the annex cannot be read.
	 */
	public byte[] readAnnexFromCache(Annex annex, String basePath, FileSystem fileSystem) throws IOException {
		return readAnnexes(List.of(annex), annex.getProduct(), basePath, fileSystem).get(annex);
	}

	/**
	 * Writes an annex into the archive at the product's location and adds it to the metadata
	 * entry.
	 * 
	 * @param annex The annex.
	 * @param content The content of the annex.
	 * @param location The folder of the archive.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void writeAnnex(Annex annex, byte[] content, String location) throws IOException {
		// Atomic, because this is the archive at the product's location.
		changeAnnex(annex, content, location, FileSystems.getDefault(), true);
	}

	/**
	 * Writes an annex into the cached copy of the archive and adds it to the metadata entry.
	 * 
	 * @param annex The annex.
	 * @param content The content of the annex.
	 * @param basePath The base path of the cache.
	 * @param fileSystem The cache file system.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void writeAnnexToCache(Annex annex, byte[] content, String basePath, FileSystem fileSystem)
			throws IOException {
		// Not atomic, as for the other writes to the cache.
		changeAnnex(annex, content, basePath, fileSystem, false);
	}

	/**
	 * Removes an annex from the archive at the product's location and from its metadata entry.
	 * 
	 * @param annex The annex.
	 * @param location The folder of the archive.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void deleteAnnex(Annex annex, String location) throws IOException {
		// A null content tells changeAnnex to remove the annex instead of writing it.
		changeAnnex(annex, null, location, FileSystems.getDefault(), true);
	}

	/**
	 * Removes an annex from the cached copy of the archive and from its metadata entry.
	 * 
	 * @param annex The annex.
	 * @param basePath The base path of the cache.
	 * @param fileSystem The cache file system.
	 * @throws IOException When the archive cannot be read or written.
	 */
	public void deleteAnnexFromCache(Annex annex, String basePath, FileSystem fileSystem) throws IOException {
		changeAnnex(annex, null, basePath, fileSystem, false);
	}

	// ------------------------------------ HELPERS ------------------------------------

	private void addArtifact(ProductMetadata product, String artifactName, byte[] content, List<Annex> annexes,
			Path archive, boolean atomic) throws IOException {
		Map<String, byte[]> entries = readEntries(archive);
		// If the artifact's entry already exists, its bytes are replaced.
		entries.put(artifactEntry(product.getArtifactsContainerName(), artifactName), content);
		// The metadata is rebuilt from the product, which must already list the new artifact, and
		// the annexes passed in replace the stored list.
		entries.put(metadataName(product), toJson(product, annexes));
		write(archive, entries, atomic);
	}

	private Map<Annex, byte[]> readAnnexes(List<? extends Annex> annexes, Product product, String folder,
			FileSystem fileSystem) throws IOException {
		// All annexes come from one read of the archive at folder/productName.
		Map<String, byte[]> entries = readEntries(fileSystem.getPath(folder, product.getName()));
		Map<Annex, byte[]> result = new LinkedHashMap<>();
		// If the list holds the same annex object twice, the map keeps one key with the later
		// value.
		for (Annex annex : annexes) {
			// A listed annex missing from the archive aborts the whole read with an IOException,
			// so no partial map is returned.
			result.put(annex, entry(entries, annexEntry(product, annex)));
		}
		return result;
	}

	/**
	 * Writes (content given) or removes (content null) an annex and its line in the metadata entry.
	 */
	private void changeAnnex(Annex annex, byte[] content, String folder, FileSystem fileSystem, boolean atomic)
			throws IOException {
		Product product = annex.getProduct();
		Path archive = fileSystem.getPath(folder, product.getName());
		Map<String, byte[]> entries = readEntries(archive);
		String metadataName = metadataName(product);
		// The stored JSON is patched, not rebuilt from the product, so the archive's artifacts and
		// product fields stay as they were.
		SerializableProduct stored = mapper.readValue(entry(entries, metadataName), SerializableProduct.class);
		// Removing by name first turns a write under an existing name into a replacement: the old
		// line goes, and the new one is added at the end of the list.
		stored.getAnnexes().removeIf(serializable -> annex.getName().equals(serializable.getName()));
		if (content != null) {
			stored.getAnnexes().add(toSerializable(annex));
			entries.put(annexEntry(product, annex), content);
		} else {
			// Removing an entry that is not there changes nothing, so deleting an unknown annex
			// still rewrites the archive without error.
			entries.remove(annexEntry(product, annex));
		}
		entries.put(metadataName, mapper.writeValueAsBytes(stored));
		// The annex content and its metadata line go out in the same rewrite of the archive.
		write(archive, entries, atomic);
	}

	private String metadataName(Product product) {
		// The product's own name wins, and only a null name falls back to the settings default.
		return orDefault(product.getMetadataName(), settings.getMetadataName());
	}

	private String binEntry(Product product) {
		// Requires a bin artifact; a product without one throws NullPointerException here.
		return artifactEntry(product.getArtifactsContainerName(), product.getProductBinArtifact().getName());
	}

	private String artifactEntry(String containerName, String artifactName) {
		// For example, container artifacts and name case.bin give artifacts/case.bin; a null
		// container uses the settings' artifacts container.
		return orDefault(containerName, settings.getArtifactsContainerName()) + ENTRY_SEPARATOR + artifactName;
	}

	private String annexEntry(Product product, Annex annex) {
		// For example, an annex named receipt.txt in container annexes is stored under
		// annexes/receipt.txt, with the annex name used as it stands.
		return orDefault(product.getAnnexesContainerName(), settings.getAnnexesContainerName()) + ENTRY_SEPARATOR
				+ annex.getName();
	}

	private static String orDefault(String name, String defaultName) {
		return Optional.ofNullable(name).orElse(defaultName);
	}

	private byte[] entry(Map<String, byte[]> entries, String name) throws IOException {
		byte[] content = entries.get(name);
		if (content == null) {
			// The message names the missing entry, and callers let this IOException propagate.
			throw new IOException(String.format("%s#entry: the archive holds no entry %s", getClass().getSimpleName(), name));
		}
		return content;
	}

	private byte[] toJson(ProductMetadata product, Collection<? extends Annex> annexes) throws IOException {
		return mapper.writeValueAsBytes(toSerializable(product, annexes));
	}

	private SerializableProduct toSerializable(ProductMetadata product, Collection<? extends Annex> annexes) {
		SerializableProduct result = new SerializableProduct();
		result.setMetaVersion(product.getMetaVersion());
		// Container and metadata names are stored resolved, never null, so the archive records the
		// names it was actually written with.
		result.setMetadataName(metadataName(product));
		result.setAnnexesContainerName(orDefault(product.getAnnexesContainerName(), settings.getAnnexesContainerName()));
		result.setArtifactsContainerName(orDefault(product.getArtifactsContainerName(), settings.getArtifactsContainerName()));
		result.setApplicationYear(product.getApplicationYear());
		result.setProductYear(product.getProductYear());
		result.setRemarks(product.getRemarks());
		result.setCreationDate(product.getCreationDate());
		result.setLastChangeDate(product.getLastChangeDate());
		result.setProductIdentifier(product.getProductIdentifier());
		result.setProductOwner(product.getProductOwner());
		result.setSubmissionDate(product.getSubmissionDate());
		result.setProductStatus(product.getProductStatus());
		result.setProductSubtype(product.getProductSubtype());
		result.setLastChangeUser(product.getLastChangeUser());
		// Artifacts are listed bin first, then PDF, receipt and calculation artifacts; a null bin
		// artifact is skipped, but the other lists must not be null, since addAll on null throws.
		List<ProductArtifact> artifacts = new ArrayList<>();
		if (product.getProductBinArtifact() != null) {
			artifacts.add(product.getProductBinArtifact());
		}
		artifacts.addAll(product.getProductPdfArtifacts());
		artifacts.addAll(product.getReceiptArtifacts());
		artifacts.addAll(product.getCalculationArtifacts());
		for (ProductArtifact artifact : artifacts) {
			SerializableProductArtifact serializable = new SerializableProductArtifact();
			serializable.setArtifactType(artifact.getArtifactType());
			serializable.setName(artifact.getName());
			serializable.setMimeType(artifact.getMimeType());
			serializable.setDescription(artifact.getDescription());
			serializable.setSize(artifact.getSize());
			serializable.setCreationDate(artifact.getCreationDate());
			result.getArtifacts().add(serializable);
		}
		// Annexes keep the order of the collection passed in.
		annexes.forEach(annex -> result.getAnnexes().add(toSerializable(annex)));
		return result;
	}

	private SerializableAnnex toSerializable(Annex annex) {
		SerializableAnnex result = new SerializableAnnex();
		result.setName(annex.getName());
		result.setType(annex.getType());
		result.setDescription(annex.getDescription());
		result.setMimeType(annex.getMimeType());
		result.setSize(annex.getSize());
		result.setSource(annex.getSource());
		result.setCreationDate(annex.getCreationDate());
		result.setLastChangeDate(annex.getLastChangeDate());
		return result;
	}

	private static Map<String, byte[]> readEntries(Path archive) throws IOException {
		// The stream opened here is closed when the other readEntries closes the ZipInputStream
		// wrapped around it.
		return readEntries(Files.newInputStream(archive));
	}

	private static Map<String, byte[]> readEntries(InputStream input) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(input)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Directory entries are dropped, so a rewritten archive never contains them.
				if (!entry.isDirectory()) {
					// readAllBytes reads only to the end of the current entry; a duplicate name
					// keeps its first position and its last content.
					entries.put(entry.getName(), zip.readAllBytes());
				}
			}
		}
		return entries;
	}

	private static byte[] toZip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the zip's central directory, so the bytes are taken
		// only after the try, once the archive is complete.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes an archive; an atomic write goes to a temporary file beside the archive first, then
	 * replaces it in one move, so that a failure never leaves half an archive.
	 */
	private static void write(Path archive, Map<String, byte[]> entries, boolean atomic) throws IOException {
		byte[] bytes = toZip(entries);
		if (atomic) {
			// The temporary file sits beside the archive, e.g. a.zip.tmp next to a.zip, so the
			// move stays within one folder; a leftover temporary file is overwritten by the next
			// atomic write.
			Path temporary = Files.write(archive.resolveSibling(archive.getFileName() + ".tmp"), bytes);
			Files.move(temporary, archive, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} else {
			// Writes over the file in place, creating it when it is missing.
			Files.write(archive, bytes);
		}
	}
}
