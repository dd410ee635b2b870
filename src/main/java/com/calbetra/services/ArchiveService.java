/*
 * Extends the service container with default archive settings; each call to getFileStoreSettings
 * builds a new settings object from four fixed names.
 */
package com.calbetra.services;

/**
 * A service container that keeps its products in archives, through a {@link FileStore}.
 *
 */
public interface ArchiveService extends ServiceContainer {

	/**
	 * Returns the settings of the archives: the default names of the metadata entry and of the
	 * containers, and the name of the product entry of a publish archive.
	 * 
	 * @return The settings of the archives.
	 */
	default FileStoreSettings getFileStoreSettings() {
		return new FileStoreSettings("metadata.json", "artifacts", "annexes", "product.bin");
	}
}
