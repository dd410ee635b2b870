/*
 * Holds four names, each set once by the constructor and handed back unchanged by its getter. A
 * FileStore reads them where a product archive names none of its own. Every field is a String, so
 * the class can be serialized along with any object that holds it.
 */
package com.calbetra.services;

import java.io.Serializable;

/**
 * The settings that a {@link FileStore} reads: the default names of a product archive's metadata entry and
 * containers, used where the product names none, and the name of the product entry of a publish archive.
 *
 */
public class FileStoreSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All four fields are final and are stored as given, with no check: a null passed to the
	 * constructor is kept and returned by its getter. There is no setter, so different names need
	 * a new instance.
	 */
	private final String metadataName;
	private final String artifactsContainerName;
	private final String annexesContainerName;
	private final String publishProductName;

	/**
	 * Creates the settings.
	 * 
	 * @param metadataName
	 *            The default name of the metadata entry.
	 * @param artifactsContainerName
	 *            The default name of the artifacts container.
	 * @param annexesContainerName
	 *            The default name of the annexes container.
	 * @param publishProductName
	 *            The name of the product entry of a publish archive.
	 */
	public FileStoreSettings(String metadataName, String artifactsContainerName, String annexesContainerName,
			String publishProductName) {
		this.metadataName = metadataName;
		this.artifactsContainerName = artifactsContainerName;
		this.annexesContainerName = annexesContainerName;
		this.publishProductName = publishProductName;
	}

	/**
	 * Returns the default name of the metadata entry.
	 * 
	 * @return The default name of the metadata entry.
	 */
	public String getMetadataName() {
		return metadataName;
	}

	/**
	 * Returns the default name of the artifacts container.
	 * 
	 * @return The default name of the artifacts container.
	 */
	public String getArtifactsContainerName() {
		return artifactsContainerName;
	}

	/**
	 * Returns the default name of the annexes container.
	 * 
	 * @return The default name of the annexes container.
	 */
	public String getAnnexesContainerName() {
		return annexesContainerName;
	}

	/**
	 * Returns the name of the product entry of a publish archive.
	 * 
	 * @return The name of the product entry of a publish archive.
	 */
	public String getPublishProductName() {
		return publishProductName;
	}
}
