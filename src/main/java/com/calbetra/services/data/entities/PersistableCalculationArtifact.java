package com.calbetra.services.data.entities;

import com.calbetra.services.data.ProductArtifactType;

import org.dizitart.no2.objects.InheritIndices;

/**
 * Persistence entity class of Calculations.
 * 
 */
@InheritIndices
public class PersistableCalculationArtifact extends PersistableProductArtifact {
	
	private static final long serialVersionUID = 3137364347742616404L;

	/**
	 * Default constructor. Initializes the artifactType with the correct value.
	 */
	public PersistableCalculationArtifact() {
		// The type is stored as the enum constant name, so renaming CALCULATION_PDF changes the
		// value held by stored records.
		setArtifactType(ProductArtifactType.CALCULATION_PDF.name());
	}
}
