package com.calbetra.services.data.entities;

import com.calbetra.services.data.ProductArtifactType;

import org.dizitart.no2.objects.InheritIndices;

/**
 * Persistence entity class of ProductBins.
 * 
 */
@InheritIndices
public class PersistableProductBinArtifact extends PersistableProductArtifact {
	private static final long serialVersionUID = 3137364347742616404L;

	/**
	 * Default constructor. Initializes the artifactType with the correct value.
	 */
	public PersistableProductBinArtifact() {
		// The type is stored as the enum constant name, so renaming PRODUCT_BIN changes the value
		// held by stored records.
		setArtifactType(ProductArtifactType.PRODUCT_BIN.name());
	}
}
